/*
 * A tag name as Gson reads it. equals and hashCode use only the name, so lists and sets of tags
 * can be searched or compared by name. Two tags with null names are equal, and an instance of a
 * subclass never equals one of this class.
 */
package com.welvitro.virtservercli.gson;

import java.util.Objects;

/**
 * A tag; two tags are equal when their names are.
 */
public class TagsSummary {
    public String name;

    public TagsSummary(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(name, ((TagsSummary) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
