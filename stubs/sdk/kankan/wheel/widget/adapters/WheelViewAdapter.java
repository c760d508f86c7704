// Stand-in for the kankan wheel library's adapter type: the items a WheelView turns through.
package kankan.wheel.widget.adapters;

public interface WheelViewAdapter {
	int getItemsCount();

	/** The label of the item at index, or null outside 0..getItemsCount()-1. */
	CharSequence getItemText(int index);
}
