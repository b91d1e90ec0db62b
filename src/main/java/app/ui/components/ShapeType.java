/*
 * Shape variant with a single Circle case. Every Circle equals every other Circle, and the
 * constant hashCode keeps that consistent, so comparisons never depend on which instance is used.
 */
package app.ui.components;

public interface ShapeType {
    final public static class Circle implements ShapeType {
        final public static ShapeType.Circle instance = new ShapeType.Circle();

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ShapeType.Circle)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return -517351009;
        }

        @Override
        public String toString() {
            return "Circle";
        }
    }
}
