// Stand-in for the Paper server API.
package org.bukkit.attribute;

/** No modifiers here, so the value is the base. */
public final class AttributeInstance {
    private double base = 20;

    public double getBaseValue() {
        return base;
    }

    public void setBaseValue(double base) {
        this.base = base;
    }

    public double getValue() {
        return base;
    }
}
