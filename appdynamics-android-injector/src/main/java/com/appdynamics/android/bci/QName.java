package com.appdynamics.android.bci;

/**
 * A member named by its owner's internal name and its own name; equal when both are.
 */
public class QName {
    public final String owner;
    public final String name;

    public QName(String owner, String name) {
        this.owner = owner;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof QName)) {
            return false;
        }
        QName other = (QName) o;
        return owner.equals(other.owner) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return 31 * owner.hashCode() + name.hashCode();
    }
}
