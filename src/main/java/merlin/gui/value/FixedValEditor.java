package merlin.gui.value;

import thunderheadeng.gui.GridBagHelper;

/**
 * An editor of a value that can not be changed (a predefined choice): it
 * shows nothing and always gives its value.
 */
public class FixedValEditor<T> extends AValEditor<T>
{
    private final T d_fixed;

    public FixedValEditor(Class<T> type, T value)
    {
        super(type);
        d_fixed = value;
        setValue(value);
        setModified(false);
    }

    @Override
    public void add(GridBagHelper helper)
    {
    }

    @Override
    protected void loadValue(T value)
    {
    }

    @Override
    protected T saveValue()
    {
        return d_fixed;
    }
}
