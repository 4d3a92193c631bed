package merlin.builders;

import merlin.Intl;
import merlin.data.MerlinData;

/**
 * Builds a ramp: a corridor from one room edge to another, sloped by their heights.
 */
public class RampBuilder extends CorridorBuilder
{
    public RampBuilder(MerlinData data)
    {
        super(data, Mode.TWO_POINT, null);
    }

    @Override
    protected String getActionName()
    {
        return Intl.intl("New Ramp");
    }

    @Override
    protected String generateNextName(MerlinData data)
    {
        String name = data.rampNameGen.getCurrentName();
        data.rampNameGen.nextName();
        return name;
    }
}
