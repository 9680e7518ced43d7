/*
 * A single callback with no arguments; it carries no matrix, only the fact of a change.
 */
package unnamed;

/**
 * Told when a zoomable image view changes its display matrix, by zoom or by pan.
 */
public interface MatrixChangeListener {
    void onMatrixChanged();
}
