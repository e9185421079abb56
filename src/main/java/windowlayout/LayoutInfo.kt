package windowlayout

/** The window layout value handed to a layout change consumer. */
class LayoutInfo
