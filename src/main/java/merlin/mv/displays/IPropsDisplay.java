package merlin.mv.displays;

/**
 * A display that shows the state of a builder (its properties) while a tool is in use.
 */
public interface IPropsDisplay<T>
{
    IMerlinDisplay getDisplay();

    void setProps(T props);
}
