/*
 * Supplies the English text for the bean tester's application title, menus, mode and alignment
 * commands, and the grid and palette option dialogs, as key/value pairs read through the standard
 * ResourceBundle lookup. A key ending in Text holds a longer description paired with the short
 * label of the same prefix, such as AlignL and AlignLText.
 */
package COM.ibm.tools.beanfactory;

import java.util.ListResourceBundle;

/**
 * ListResourceBundle builds its lookup table from getContents on first use, so asking for a key
 * absent from the table makes getString throw MissingResourceException.
 */
public class BeanFactoryResources extends ListResourceBundle {
    /**
     * Placing the brackets after the parameter list still declares an Object[][] return type, so
     * this overrides ListResourceBundle.getContents and hands back the shared static table itself.
     */
    public Object getContents()[][] {
        return contents;
    } 
    /**
     * Each row is a two-element array of key then value, both needing to be non-null because
     * ListResourceBundle rejects nulls when it builds its lookup table.
     */
    static final Object[][] contents = {
    	{"Application",                "WebRunner Bean Tester"},
	{"Version",                    "Version 1.0"},
	{"Copyright",                  "Copyright (C) 1997 Example Corp."},

	// BeanFactoryFrame
	{"Open",                       "Open Project..."},
	{"Save",                       "Save Project"},
        {"Print",                      "Print..."},
	{"SaveAs",                     "Save Project As..."},
	{"LoadBean",                   "Import Bean..."},
	{"SaveAsBean",                 "Save As Composite Bean..."},
	{"SaveCustomBean",             "Serialize Bean"},
	{"Toolbox",                    "Bean Palette"},
	{"PSheet",                     "Bean Properties"},
	{"HookupViewer",               "Bean Connection Graph"},
	{"Connect",                    "Connect"},
	{"Property",                   "Bind Properties..."},
	{"Event",                      "Connect Events..."},
	{"Mode",                       "Mode"},
	{"Preview",                    "Run"},
	{"Hookup",                     "Visual Connect"},
	{"Layout",                     "Layout"},
	{"LayoutText",                 "Layout beans on canvas"},
	{"HookupText",                 "Connect bean properties and events"},
	{"PreviewText",                "Run beans on canvas"},
	{"Options",                    "Options"},
	{"ToolboxOMenu",               "Bean Palette..."},
	{"GridOMenu",                  "Grid..."},
	{"AlignL",                     "Align Left"},
	{"AlignR",                     "Align Right"},
	{"AlignCH",                    "Align Center Horizontally"},
	{"AlignT",                     "Align Top"},
	{"AlignB",                     "Align Bottom"},
	{"AlignCV",                    "Align Center Vertically"},
	{"MatchH",                     "Match Width"},
	{"MatchV",                     "Match Height"},
	{"MatchS",                     "Match Size"},
	{"DistH",                      "Distribute Horizontally"},
	{"DistV",                      "Distribute Vertically"},
	{"AlignLText",                 "Align left edges"},
	{"AlignRText",                 "Align right edges"},
	{"AlignCHText",                "Align centers horizontally"},
	{"AlignTText",                 "Align top edges"},
	{"AlignBText",                 "Align bottom edges"},
	{"AlignCVText",                "Align centers vertically"},
	{"MatchHText",                 "Match width"},
	{"MatchVText",                 "Match height"},
	{"MatchSText",                 "Match size"},
	{"DistHText",                  "Distribute horizontally"},
	{"DistVText",                  "Distribute vertically"},
	{"Grid",                       "Grid options"},
	{"TestW",                      "Test in window"},
	{"GridText",                   "Show grid options"},
	{"TestWText",                  "Test beans in window"},

	// Grid options dialog
	{"GridDialog",                 "Grid Options"},
	{"GridDialogPanel",            "Grid Options"},
	{"GridDialogSize",             "Grid Size"},
	{"GridDialogShow",             "Show Grid"},
	{"GridDialogSnap",             "Snap To Grid"},

	// Toolbox options
	{"ToolboxDialog",              "Bean Palette Options"},
	{"ToolboxDialogP",             "Bean Palettes"},
	{"ToolboxDialogL",             "New Palette"},
	{"Add",                        "Add"},
	{"Ok",                         "Ok"},
    };
}
