/*
 * Reads a fire-model namelist input file and turns its computational meshes into egress rooms. The
 * text is decoded, each &MESH group is cut out by readNamelistGroups, and the six XB bounds of
 * each group become an axis-aligned box in model length units. PyroUtil merges the boxes into one
 * volume and keeps only its floor boundaries. The volume is split into separate parts, parts that
 * touch are joined again, and each part is named and paired with the group it should go into. The
 * importer has no options card and nothing to clean up.
 */
package merlin.actions.importgeom;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CancelledException;
import merlin.actions.FloorSortActions;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/**
 * Imports a PyroSim model through the FDS input file that PyroSim writes:
 * the meshes ({@code &MESH ... XB=x1,x2,y1,y2,z1,z2 /}) are merged into one
 * volume, and the floors of that volume become rooms.
 */
public class ImportPSM implements IImporter
{
    /**
     * Captures the six comma-separated XB values, each a run of characters that are not commas or
     * spaces; the last value also stops at '/', so "XB=0,1,0,2,0,3/" yields "3" rather than "3/".
     * The leading \b keeps a longer keyword ending in XB from matching.
     */
    private static final Pattern XB = Pattern.compile(
            "\\bXB\\s*=\\s*([^,\\s]+)\\s*,\\s*([^,\\s]+)\\s*,\\s*([^,\\s]+)\\s*,\\s*([^,\\s]+)\\s*,\\s*([^,\\s]+)\\s*,\\s*([^,\\s/]+)",
            Pattern.CASE_INSENSITIVE);

    @Override
    public String[] getFileFilters()
    {
        return new String[] { "fds", Intl.intl("PyroSim FDS Input") };
    }

    @Override
    public void initDefaultOptions(MerlinData md, String fileExtension, IPropertySet operationOptions)
    {
    }

    @Override
    public AWizardCard<IPropertySet> getCard(IPropertySet operationOptions)
    {
        // no options beyond where the rooms go
        return null;
    }

    @Override
    public void cleanup(IPropertySet operationOptions)
    {
    }

    @Override
    public Result read(MerlinApp app, String path, IPropertySet operationOptions) throws IOException, CancelledException
    {
        // ISO-8859-1 maps every byte to one char, so decoding cannot fail whatever the bytes are.
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.ISO_8859_1);
        List<AABox> meshes = new ArrayList<>();
        for (String group : readNamelistGroups(text, "MESH"))
        {
            Matcher m = XB.matcher(group);
            // Only the first XB of a group is read; a MESH group without one is skipped.
            if (!m.find())
                continue;
            double[] xb = new double[6];
            for (int i = 0; i < 6; ++i)
                xb[i] = toLength(m.group(i + 1));
            // Ordering each pair makes reversed bounds work: XB=5,0,... gives a box from x 0 to x
            // 5.
            meshes.add(new AABox(Math.min(xb[0], xb[1]), Math.min(xb[2], xb[3]), Math.min(xb[4], xb[5]),
                    Math.max(xb[0], xb[1]), Math.max(xb[2], xb[3]), Math.max(xb[4], xb[5])));
        }
        // Every group may have been skipped, so the check is on the boxes rather than on the
        // groups.
        if (meshes.isEmpty())
            throw new IOException(String.format(Intl.intl("%s holds no &MESH with XB."), path));

        Model volume = PyroUtil.mergeGrids(meshes);
        PyroUtil.deleteNonFloorBoundaries(volume);
        // as drawn rooms have them: faces in group 0, edges in group 1 (the boundary)
        for (Face f : volume.getFaces())
            f.groups = new int[] { 0 };
        for (Edge e : volume.getEdges())
            e.groups = new int[] { 1 };

        MerlinData md = operationOptions.get(ImportOptions.MD);
        List<Pair<GeomComposite<?>, ICompElement>> rooms = new ArrayList<>();
        // Copied into an ArrayList so that parts can be removed while joining.
        List<EgressRoom> parts = new ArrayList<>(new EgressRoom("", volume).separate());
        // separating also splits at the seams between meshes: join the parts that touch
        for (int i = 0; i < parts.size(); ++i)
        {
            // Runs from the end so removing j leaves the indices still to be visited unchanged.
            // After a join, j is reset to the size, so part i, now larger, is tested again against
            // every later part. For parts A, B and C where only B touches C: A+C fails, A+B
            // succeeds and B is removed, then A (holding B) + C succeeds.
            for (int j = parts.size() - 1; j > i; --j)
            {
                if (parts.get(i).add(parts.get(j)))
                {
                    parts.remove(j);
                    j = parts.size();
                }
            }
        }
        for (EgressRoom room : parts)
        {
            // Takes the generator's current name and then advances it, so each room gets its own
            // name.
            room.setName(md.roomNameGen.getCurrentName());
            md.roomNameGen.nextName();
            Composite<?> place = FloorSortActions.chooseGroup(md, room);
            // When chooseGroup gives no geometry group, the room goes to the active floor.
            GeomComposite<?> dest = (place instanceof GeomComposite) ? (GeomComposite<?>)place : md.activeFloor();
            rooms.add(new Pair<GeomComposite<?>, ICompElement>(dest, room));
        }
        // The main result is an empty composite; the rooms travel as additional objects, each
        // paired with its destination.
        Result res = new Result(new GeomComposite<>(""));
        res.additionalObjs.addAll(rooms);
        return res;
    }

    /** FDS numbers are in meters, and may use a Fortran exponent (1.0D2). */
    private static double toLength(String number)
    {
        // Turns a Fortran exponent into a Java one: "1.0D2" becomes "1.0E2", which is 100.0.
        double v = Double.parseDouble(number.replace('d', 'e').replace('D', 'E'));
        // Values are read as metres and converted to the model's length unit.
        return new UnitDouble(v, SI.METER).getValue(Geometry.LENGTH_UNIT);
    }

    /**
     * The contents of the namelist groups with the given name: from
     * {@code &NAME} to the {@code /} that ends the group, outside quotes.
     */
    private static List<String> readNamelistGroups(String text, String name)
    {
        List<String> groups = new ArrayList<>();
        // \b stops "&MESHX" from counting as a MESH group; matching ignores case.
        Matcher start = Pattern.compile("&" + name + "\\b", Pattern.CASE_INSENSITIVE).matcher(text);
        int from = 0;
        while (start.find(from))
        {
            int i = start.end();
            // quote holds the open quote character, or 0 outside quotes, so a '/' inside a string
            // such as ID='a/b' does not end the group.
            char quote = 0;
            while (i < text.length())
            {
                char c = text.charAt(i);
                if (quote != 0)
                {
                    if (c == quote)
                        quote = 0;
                }
                else if (c == '\'' || c == '"')
                    quote = c;
                else if (c == '/')
                    break;
                ++i;
            }
            // Without a closing '/', the group runs to the end of the text.
            groups.add(text.substring(start.end(), i));
            // The next search starts past the '/'; Math.min keeps the start within the text when
            // the group ran to the end.
            from = Math.min(i + 1, text.length());
        }
        return groups;
    }
}
