/*
 * Behavior action that waits until the times described by an IWaitUntilSrc, held in d_waitUntilSrc
 * and exposed as the TIME_SOURCE property. Its display name is built from that source by
 * guiWaitSrcUtil.format.
 */
package merlin.data.egress.scripting;

import java.util.Set;

import lombok.SneakyThrows;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.mv.gui.behaviors.guiWaitSrcUtil;

import thunderheadeng.util.Sets;

/**
 * A rule that waits until the simulation times given by a
 * {@link IWaitUntilSrc}.
 */
public class WaitUntil extends NamedMerlinObj implements IBehaviorAction {
	static final long serialVersionUID = 1L;

	public static final Object TIME_SOURCE = "WaitUntil.TIME_SOURCE";
	public static final Set<Object> PROP_TYPES = 
			Sets.fromArrayLHS(NamedMerlinObj.NAME, TIME_SOURCE);
			
	/** Source of the times to wait until. */
	private IWaitUntilSrc d_waitUntilSrc;

	public WaitUntil(IWaitUntilSrc waitUntilSrc) {
		d_waitUntilSrc = waitUntilSrc;
	}

	@Override
	public String getName() {
		return String.format(Intl.intl("Wait Until (%s)"), 
				guiWaitSrcUtil.format(d_waitUntilSrc, false));
	}

	
	/**
	 * Replaces the source without calling changedEvt.
	 */
	public void setSource(IWaitUntilSrc waitUntilSrc) {
		d_waitUntilSrc = waitUntilSrc;
	}
	
	public IWaitUntilSrc getSource() {
		return d_waitUntilSrc;
	}

	/**
	 * Copies the source and then the saved object's computed name, both between pauseUpdates and
	 * resumeUpdates.
	 */
	@Override
	public void restoreFrom(Object restore) {
		if (!(restore instanceof WaitUntil)) return;
		WaitUntil save = (WaitUntil) restore;
		
		pauseUpdates();
		{
			setSource(save.d_waitUntilSrc);
			setName(save.getName());			
		}
		resumeUpdates();
	}

	@Override
	@SneakyThrows
	public WaitUntil getRestoreObj() {
		return (WaitUntil) clone();
	}

	@Override
	public Set<Object> getPropTypes(int flags) {
		return PROP_TYPES;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> void setProperty(Object type, T val) {
		// Keys are compared with equals rather than identity, so an equal string key also matches;
		// a null key throws NullPointerException.
		if (type.equals(NamedMerlinObj.NAME)) {
			setName((String) val);
		}
		else if (type.equals(TIME_SOURCE)) {
			setSource((IWaitUntilSrc) val);
		}
		
	}

	@Override
	public Object getProperty(Object type) {
		if (type.equals(NamedMerlinObj.NAME)) {
			return getName();
		}
		else if (type.equals(TIME_SOURCE)) {
			return getSource();
		}
		else {
			return ICompElement.NOT_SUPPORTED;
		}
	}
   
   @Override 
   public boolean isTerminal() { return false; }
}
