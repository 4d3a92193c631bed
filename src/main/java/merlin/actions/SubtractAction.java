/*
 * Subtracts overlapping egress rooms from one another. The option bits are combined; for example,
 * `OPT_EXCLUDE_SUBTRACT_COMPONENTS | OPT_FILE_LOAD` is 5. `getReplaceMap` searches the geometry
 * locator around each given room and builds a map from each room that will lose volume to the
 * rooms cut out of it. `performSubtract` applies the map, records undo entries, separates disjoint
 * pieces, deletes rooms left with zero area, and reports each survivor to `afterSub`. The public
 * `subtract` overloads all funnel into one method. That method pauses data updates and opens an
 * undo group around the work unless the file-load bit is set.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.geomops.SeparateGeom;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.GeomLocator;
import merlin.util.BitOptions;

import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Util class for subtracting
 */
public class SubtractAction {
    
    public static final int OPT_EXCLUDE_SUBTRACT_COMPONENTS = 1<<0;
    public static final int OPT_NO_SEPARATE_ROOMS = 1<<1;
    public static final int OPT_FILE_LOAD = 1<<2;
    
    public static void subtract(MerlinApp app,MerlinData data,int opts,
            Consumer<? super EgressRoom> afterSub,EgressRoom... rooms){
        subtract(app,data,opts,afterSub,Arrays.asList(rooms));
    }
    
    public static void subtract(MerlinApp app,MerlinData data,int opts,
            Consumer<? super EgressRoom> afterSub,BiConsumer<? super EgressRoom,? super EgressRoom> afterPairSub,
            EgressRoom... rooms){
        subtract(app,data,opts,afterSub,afterPairSub,Arrays.asList(rooms));
    }

    public static void subtract(MerlinApp app,MerlinData data,int opts,
            Consumer<? super EgressRoom> afterSub,Collection<EgressRoom> rooms){
        subtract(app,data,opts,afterSub,(r1,r2)->{},rooms);
    }
    
    public static void subtract(MerlinApp app,MerlinData data,int opts,
            Consumer<? super EgressRoom> afterSub,
            BiConsumer<? super EgressRoom,? super EgressRoom> afterPairSub,Collection<EgressRoom> rooms){
        BitOptions bo = new BitOptions(opts);
        
        Map<EgressRoom,List<EgressRoom>> replaceMap = getReplaceMap(app,data,bo,rooms);
        
        // When nothing overlaps, the method returns before updates are paused or an undo group is
        // opened.
        if(replaceMap.isEmpty())
            return;
        
        data.pauseUpdates();
        
        // During file load, no undo group is opened and no undo entries are recorded.
        if(!bo.get(OPT_FILE_LOAD)) Undo.begin(Intl.intl("Subtract"));
        
        performSubtract(rooms,replaceMap,bo,data,afterSub,afterPairSub);
        
        if(!bo.get(OPT_FILE_LOAD))  Undo.end(data);
        
        data.resumeUpdates();
    }
    
    public static Map<EgressRoom,List<EgressRoom>> getReplaceMap(MerlinApp app,MerlinData data,
            int opts,Collection<EgressRoom> rooms){
        BitOptions bo = new BitOptions(opts);
        return getReplaceMap(app,data,bo,rooms);
    }
    
    private static Map<EgressRoom,List<EgressRoom>> getReplaceMap(MerlinApp app,MerlinData data,
            BitOptions bo,Collection<EgressRoom> rooms){
        // With `OPT_EXCLUDE_SUBTRACT_COMPONENTS`, the input rooms are hidden from each other's
        // search, so they are only cut against rooms outside the input. A `Set` argument is reused
        // as is, and any other collection is copied into an identity set.
        Set<EgressRoom> excl_rooms = Collections.EMPTY_SET;
        if(bo.get(OPT_EXCLUDE_SUBTRACT_COMPONENTS))
            excl_rooms=rooms instanceof Set ? (Set<EgressRoom>)rooms : new IdentityHashSet<>(rooms);
        
        Map<EgressRoom,List<EgressRoom>> replaceMap = new LinkedIdentityHashMap<>();
        // If rooms A and B are both inputs and not excluded, each is found from the other. In that
        // case the same pair can be listed twice, in both directions.
        for(EgressRoom room_subptr : rooms){
            List<EgressRoom> nearRooms = findNearComponents(data,room_subptr,excl_rooms);
            
            for(EgressRoom room_subd : nearRooms){
                // room that will be subtracted
                EgressRoom roomO = room_subptr;
                EgressRoom roomS = room_subd;
                // By default the neighbour loses volume; if the neighbour refuses modification,
                // the roles swap and the input room is cut instead.
                if(!roomS.getModificationsAllowed()){
                    roomO = room_subd;
                    roomS = room_subptr;
                }
                
                List<EgressRoom> l =replaceMap.get(roomS);
                if(l==null){
                    l = new ArrayList<>();
                    replaceMap.put(roomS,l);
                }
                l.add(roomO);
            }
        }

        return replaceMap;
    }
    
    private static void performSubtract(Collection<EgressRoom> rooms,
            Map<EgressRoom,List<EgressRoom>> replaceMap,BitOptions bo,MerlinData data,
            Consumer<? super EgressRoom> afterSub,
            BiConsumer<? super EgressRoom,? super EgressRoom> afterPairSub){
        
        // perform actual subtraction
        {
            for(Map.Entry<EgressRoom,List<EgressRoom>> e : replaceMap.entrySet()){
                EgressRoom room = e.getKey();
                // A key can still be unmodifiable when both rooms of a pair refuse modification,
                // so such entries are skipped here.
                if(!room.getModificationsAllowed())
                    continue;
                
                // The restore object is taken before any `sub` call, so undo returns the room to
                // its shape before this whole batch.
                Object restore = room.getRestoreObj();
                boolean change=false;
                
                // The non-short-circuit `|=` makes every subtraction run even after an earlier one
                // reports a change.
                for(EgressRoom roomO : e.getValue())
                    change|=room.sub(roomO);
                
                if(change){
                    if(!bo.get(OPT_FILE_LOAD))
                        Undo.insertUndoEntry_restore(data, room, restore, false);
                    
                    if(!bo.get(OPT_NO_SEPARATE_ROOMS))
                        SeparateGeom.separate(data, Collections.singleton(room),afterSub,afterPairSub);
                    
                    // A room reduced to zero area is deleted instead of being passed to
                    // `afterSub`.
                    if(room.getRoomArea()==0)
                        Delete.deleteAll(data,Collections.singleton(room));
                    else 
                        afterSub.accept(room);
                }
            }
        }
        
    }
    
    private static List<EgressRoom> findNearComponents(MerlinData data,IEgressComp room_subptr,Set<EgressRoom> excl_room){
        // find overlapping rooms
        ITest vtl_aab=
            new AABoxTest(room_subptr.getBounds(),1E-6);
        
        final ArrayList<EgressRoom> nearComps = new ArrayList<>();
        IResult<IDisplayableGeomSrc> marker=new IResult<IDisplayableGeomSrc>(){
            
            @Override public void mark(IDisplayableGeomSrc obj,Containment type){
                // Only `EgressRoom` hits are kept, and the searching room itself and excluded
                // rooms are dropped; matching is by reference.
                if((obj instanceof EgressRoom) && obj!=room_subptr && !excl_room.contains(obj)){
                    nearComps.add((EgressRoom)obj);
                }
            }
        };
        
        data.geomLocation.getLocator().find(vtl_aab,marker,GeomLocator.INCLUDE_INVISIBLE | GeomLocator.INCLUDE_DISABLED);
        return nearComps;
    }
}
