/*
 * An empty marker class that carries no data.
 */
package windowlayout

class LayoutInfo
