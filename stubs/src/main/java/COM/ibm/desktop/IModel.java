// Stand-in for the outside application framework (package COM.ibm.desktop), which is not available:
// the marker type of a document model.
package COM.ibm.desktop;

public interface IModel {
}
