package #PACKAGE_NAME#;

/**
 * Describes the composite bean #CONTAINER_NAME# : its icon.
 */
public class #BEAN_INFO_NAME# extends java.beans.SimpleBeanInfo {
    public java.awt.Image getIcon(int kind) {
        return loadImage("#BEAN_ICON_NAME#");
    }
}
