/*
 * Serializes a model to a stream that begins with a fixed header: the current format number,
 * TECI_VERSION and a version date string, written in that order in the constructor. A reader has
 * to consume that header before the model object. The IPropertySet methods delegate to a private
 * PropertySet, so writer code can attach per-stream settings.
 */
package merlin.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import merlin.data.MerlinData;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

public class MerlinOOS extends ObjectOutputStream implements IPropertySet
{
  private final PropertySet d_props = new PropertySet();

  public MerlinOOS(final OutputStream out) throws IOException
  {
    super(out);

    // Write current version to header of file
    writeInt(MerlinIO.Version.curr().num);
    // Write Merlin internal file version
    writeInt(MerlinIO.TECI_VERSION);
    // Write Merlin version date
    writeObject("2018.1.1220");
  }

  /**
   * Always returns true; failures arrive only as IOException from writeObject.
   */
  public boolean writeModel(final MerlinData data) throws IOException
  {
    writeObject(data);
    return true;
  }

  @Override
  public <U> void set(Prop<U> key, U value)
  {
    d_props.set(key, value);
  }

  @Override
  public <U> void remove(Prop<U> key)
  {
    d_props.remove(key);
  }

  @Override
  public <U> U get(Prop<U> key)
  {
    return (U) d_props.get(key);
  }

  @Override
  public <U> boolean isDefined(Prop<U> key)
  {
    return d_props.isDefined(key);
  }
}
