/*
 * Builds an egress room from a selected planar face and either adds it to the data or cuts its
 * area out of existing rooms. The face boundary becomes 3D segments in a fresh Model, and the
 * Model is wrapped in an EgressRoom named by the data's room name generator. While holding the
 * read lock, a subtraction finds occupants standing on walkable ground in the new room and asks
 * the user whether to delete them. Declining ends the call with no changes. Then, under the write
 * lock and inside one undo action, those occupants are deleted, the area is added or subtracted,
 * and the rooms reported as changed are cleaned up.
 */
package merlin.builders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.SubtractAction;
import merlin.actions.Undo;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.GeomLocator;

import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.search.CollResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.IResponder;
import thunderheadeng.util.theUtil;

public class RoomGeomBuilder implements PlanarGeomBuilder.IGeomBuilder
{
	private final IResponder<String> d_responder;
	private final BooleanOp d_bo;

	public RoomGeomBuilder(BooleanOp bo, IResponder<String> responder)
	{
		d_bo = bo;
		d_responder = responder;
	}

	public void build(MerlinData data, PlanarGeomBuilder source, IGeom selected)
	{
		final IResponder<String> l_responder = d_responder;
		final BooleanOp l_bo = d_bo;
		final INameGenerator l_gen = data.roomNameGen;
		// A selection that is not a planar face is ignored without any message.
		if (!(selected instanceof IPlanarFace)) 
			return;
		
		IPlanarFace face = (IPlanarFace)selected;

		ArrayList<LineSeg> boundary = new ArrayList<>();		
		face.getBoundary(boundary);
		
		// Each boundary segment is copied into a LineSeg3D with the same endpoints.
		Collection<LineSeg3D> segs = theUtil.map(GeomUtil.getLineSegs(0, boundary), l -> new LineSeg3D(l.p1, l.p2));
		Model model = new Model();
		merlin.geom.GeomUtil.addFaceToModel(model, 0, face.getPlane(true), segs);

		//all edges are put in group 1
		int[] groups = {1};
		for (Edge e : model.getEdges())
			e.groups = groups;
		
		// Stays empty for ADD, and for a subtraction that finds no exposed occupants, so the
		// deletion step below is skipped.
		List<EgressAgent> toRemove = Collections.emptyList();
		data.beginRead();
		EgressRoom room;
		try
		{
			//build new room
			String s = l_gen.getCurrentName();
			l_gen.nextName();
			room = new EgressRoom(s, model);
			
			if (l_bo == BooleanOp.SUBTRACT)
			{
				// The bounding-box search only gathers candidates; isWalkable below keeps only
				// those whose location actually falls inside the room.
				AABoxTest test = new AABoxTest(room.getBounds(), 1e-06);
				List<EgressAgent> agents = new ArrayList<>();
				CollResult res = new CollResult(agents, EgressAgent.class);
				// Invisible and disabled occupants are included, so hidden occupants inside the
				// area are also counted and removed.
				data.agentOverlapDetector.getLocator().find((ITest)test, res, GeomLocator.INCLUDE_INVISIBLE | GeomLocator.INCLUDE_DISABLED);
				if (!agents.isEmpty())
				{
					List<EgressAgent> exposed = new ArrayList<>();
					for (EgressAgent agent : agents)
						if (room.isWalkable(agent.getLocation()))
							exposed.add(agent);
					
					if (!exposed.isEmpty())
					{
						final String title = Intl.intl("Subtraction area contains occupants");
						final String message = String.format("The area to be removed contains %d occupant(s).  Area you sure you\nwant to remove the area and the occupants within?", exposed.size());
						final String[] options = { Intl.intl("Yes"), Intl.intl("No") };
						// The prompt's default is "No". Any response other than "Yes" returns from
						// inside the try, so the finally block still releases the read lock.
						String response = data.ui(() -> l_responder.getResponse(title, message, options[1], options));
						
						if (!options[0].equals(response))
							return;
					}
					toRemove = exposed;	
				}
			}
		}
		finally
		{
			// The read lock is released before the write lock is taken just below.
			data.endRead();
		}	
		
		final List<EgressAgent> l_agentRem = toRemove;
		data.beginWrite();
		try
		{
			String actionName = l_bo == BooleanOp.ADD ? Intl.intl("New Room") : Intl.intl("Subtract Area");
			// Occupant deletion and the room change share one undo action, closed by Undo.end.
			Undo.begin(actionName);
			if (!l_agentRem.isEmpty())
			{
				EntryPoint<EgressAgent> entry = EntryPointFactory.get(EgressAgent.class);
				// The undo entry is recorded before the agents are deleted, so undoing adds them
				// back.
				Undo.insertUndoEntry_add(data, l_agentRem);
				for (EgressAgent agent : l_agentRem)
				{
					entry.delete(data, agent);
				}
			}

			ArrayList<EgressRoom> changed = new ArrayList<>();
			switch (l_bo)
			{
				case ADD:
					addArea(data, room, changed::add);
					break;
				case SUBTRACT:
					subArea(data, room, changed::add);
					break;
			}
			// Cleans up every room that the add or subtract reported through changed::add.
			EgressRoom.cleanup(data, changed);
			Undo.end(data);
		}
		finally
		{
			data.endWrite();
		}
	}

	/**
	 * Reports the new room as changed, then subtracts its area from existing rooms so they no
	 * longer overlap it, then gives it a random color and adds it to the data.
	 */
	private void addArea(MerlinData data, EgressRoom newRoom, Consumer<? super EgressRoom> changeListener)
	{
		changeListener.accept(newRoom);
		subArea(data, newRoom, changeListener);
		newRoom.setColor(theUtil.newRandomColor());
		NewCompUtil.addEgressComp(data, new IEgressComp[]{newRoom});
	}

	/**
	 * Each room that the subtraction alters is reported through changeListener.
	 */
	private void subArea(MerlinData data, EgressRoom sub, Consumer<? super EgressRoom> changeListener)
	{
		SubtractAction.subtract(MerlinApp.getApp(), data, 0, changeListener, sub);
	}
	
	public static enum BooleanOp
	{
		ADD,
		SUBTRACT;
	}
}
