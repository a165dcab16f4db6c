/*
 * Represents a titled section header that carries a count of its child rows. The title identifies
 * the header in equals and hashCode, so it must be non-null. Only the child count is compared and
 * copied when a matching header is refreshed.
 */
package uk.co.garnolia.garnolia.ui.payments.common.adapter.ProductResultsAdapter.wrappers;

public class ToolbarWrapper extends Wrapper
{
    private String mTitle;
    private int    mChildCount;

    public ToolbarWrapper(String title, int childCount)
    {
        mChildCount = childCount;
        mTitle = title;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public int getChildCount()
    {
        return mChildCount;
    }

    @Override
    public String getDescription()
    {
        return "Title: " + mTitle;
    }

    @Override
    public int getType()
    {
        return Wrapper.TOOLBAR;
    }

    @Override
    public void fillWithValuesFrom(Object toFillFrom)
    {
        // This method and hasChangedFrom both cast directly, so any argument other than a
        // ToolbarWrapper throws ClassCastException.
        mChildCount = ((ToolbarWrapper) toFillFrom).getChildCount();
    }

    @Override
    public boolean hasChangedFrom(Object toCompareTo)
    {
        return mChildCount != ((ToolbarWrapper) toCompareTo).getChildCount();
    }

    @Override
    public boolean equals(Object toCompare)
    {
        if (toCompare instanceof ToolbarWrapper)
        {
            return (getTitle().equals(((ToolbarWrapper) toCompare).getTitle()));
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return getTitle().hashCode();
    }
}
