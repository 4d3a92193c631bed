/*
 * Wraps either a real value or one of two Composite markers, NOT_SUPPORTED or NON_UNIFORM, with
 * accessors modelled on java.util.Optional. The markers are recognized by identity (==), and both
 * count as "no value" for get, orElse, orElseGet, orElseThrow and ifUniform.
 */
package merlin.util;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import merlin.data.Composite;

/**
 * Describes the value of a {@link Property} ("uniform/non-uniform" and
 * "supported/not supported").
 */
public class Property<T>
{
    /**
     * Shared instances, so notSupported() and nonUniform() return the same object every time
     * whatever T is.
     */
    private static final Property<?> N_SUPPORTED =
        new Property<Object>(Composite.NOT_SUPPORTED);

    private static final Property<?> N_UNIFORM =
        new Property<Object>(Composite.NON_UNIFORM);


    private final Object d_val;


    private Property(Object val)
    {
        d_val = val;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof Property))
            return false;
        Property<?> other = (Property<?>)obj;

        // Equality ignores T: two Properties holding the same marker or equal values compare
        // equal.
        return Objects.equals(d_val, other.d_val);
    }


    @Override
    public int hashCode()
    {
        return Objects.hashCode(d_val);
    }


    /**
     * A NOT_SUPPORTED value is also non-uniform, so a false result can mean either marker.
     */
    public boolean isUniform()
    {
        return d_val != Composite.NOT_SUPPORTED && d_val != Composite.NON_UNIFORM;
    }


    public boolean isSupported()
    {
        return d_val != Composite.NOT_SUPPORTED;
    }


    /**
     * A null stored through of(null) is returned as null rather than throwing.
     */
    public T get()
    {
        if (d_val == Composite.NOT_SUPPORTED ||
            d_val == Composite.NON_UNIFORM) {
            throw new NoSuchElementException("No value present"); //$NON-NLS-1$
        }
        // Unchecked cast: the stored type is not checked at runtime, so a mismatch surfaces only
        // where the caller uses the result.
        return (T)d_val;
    }


    public T orElse(T other)
    {
        return (d_val == Composite.NOT_SUPPORTED ||
            d_val == Composite.NON_UNIFORM) ? other : (T)d_val;
    }


    public T orElseGet(Supplier<T> other)
    {
        return (d_val == Composite.NOT_SUPPORTED ||
            d_val == Composite.NON_UNIFORM) ? other.get() : (T)d_val;
    }


    public <X extends Throwable> T orElseThrow(
        Supplier<X> exceptionSupplier) throws X
    {
        if (!isUniform()) {
            throw exceptionSupplier.get();
        } else {
            return (T)d_val;
        }
    }


    /**
     * If a value is present, invoke the specified consumer with the value,
     * otherwise do nothing.
     *
     * @param consumer the consumer to be executed, if a value is present
     * @throws NullPointerException if a value is present and the given action
     *         is {@code null}
     */
    public void ifUniform(Consumer<T> consumer)
    {
        if (isUniform()) {
            consumer.accept((T)d_val);
        }
    }


    public <U> Property<U> map(Function<? super T, ? extends U> mapper)
    {
        // Markers propagate without calling mapper. A null mapper result is wrapped by of, giving
        // a Property that holds null rather than a non-uniform one.
        return d_val == Composite.NON_UNIFORM ? nonUniform() :
            d_val == Composite.NOT_SUPPORTED ? notSupported() :
                of(mapper.apply((T)d_val));
    }


    public <U> Property<U> flatMap(Function<? super T, Property<U>> mapper)
    {
       return d_val == Composite.NON_UNIFORM ? nonUniform() :
           d_val == Composite.NOT_SUPPORTED ? notSupported() :
               mapper.apply((T)d_val);
    }


    public static <T> Property<T> of(T t)
    {
        return new Property<>(t);
    }


    public static <T> Property<T> ofNullable(T t)
    {
        // Null maps to the NON_UNIFORM marker, not to an empty or unsupported state.
        return t == null ? nonUniform() : of(t);
    }


    @SuppressWarnings("unchecked")
    public static <T> Property<T> nonUniform()
    {
        return (Property<T>)N_UNIFORM;
    }


    @SuppressWarnings("unchecked")
    public static <T> Property<T> notSupported()
    {
        return (Property<T>)N_SUPPORTED;
    }
}
