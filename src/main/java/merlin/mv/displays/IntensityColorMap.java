package merlin.mv.displays;

import java.awt.Color;

/**
 * Maps an intensity in [0,1] to a color running from blue (0) through green to red (1).
 */
public class IntensityColorMap
{
    public static Color color(double intensity, float alpha)
    {
        float t = (float) Math.max(0.0, Math.min(1.0, intensity));
        float hue = (1f - t) * 2f / 3f;
        Color c = Color.getHSBColor(hue, 1f, 1f);
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(alpha * 255));
    }
}
