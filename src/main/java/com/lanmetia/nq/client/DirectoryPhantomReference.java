/*
 * Holds what is needed to end a directory search after its Directory object becomes phantom
 * reachable. The constructor copies the share, the search context and the first-names list into
 * fields, because a PhantomReference never hands back its referent. When clean() runs, it asks the
 * server's smb object to close the search on that share and then clears the names list, whether or
 * not the close succeeded.
 */
package com.lanmetia.nq.client;

import com.lanmetia.nq.common.NqException;
import com.lanmetia.nq.common.SmbException;
import com.lanmetia.nq.common.SmbExceptionMapper;
import com.lanmetia.nq.common.TraceLog;
import com.lanmetia.nq.compilation.Corporate;
import com.lanmetia.nq.compilation.Iot;
import com.lanmetia.nq.compilation.Lite;
import com.lanmetia.nq.compilation.Standalone;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;

@Corporate
@Standalone
@Iot
@Lite
public class DirectoryPhantomReference extends PhantomReference<Object> implements JnqPhantomReference {

	private Share     cleanShare;
	private Object    searchContext;
	private ArrayList<String> firstNames;
	/**
	 * Saved in the constructor so the trace output and getReferentHashCode can still identify the
	 * Directory once it is unreachable.
	 */
	private int referentHashCode;
	
	private static final String DIRECTORY_HASHCODE = "Directory reference hashcode = ";

	public DirectoryPhantomReference(Directory referent, ReferenceQueue<? super Object> q) {
		super(referent, q);
		TraceLog.get().enter(DIRECTORY_HASHCODE + referent.hashCode(), 2000);	
		this.cleanShare = referent.getShare();
		this.searchContext = referent.context;
		// This copies the reference, not the contents: it is the same list object the Directory
		// holds, so firstNames.clear() in clean() empties that shared list.
		this.firstNames = referent.firstNames;		
		referentHashCode = referent.hashCode();
		TraceLog.get().exit(DIRECTORY_HASHCODE + referentHashCode, 2000);	
	}
	
	@Override
	public void clean() {
		TraceLog.get().enter(DIRECTORY_HASHCODE + referentHashCode, 2000);	
        int res = 0;
        try{
			// The server is reached through the share, its user and that user's server in turn. If
			// findClose throws, res stays 0, and that 0 is what the exit trace records.
			res = cleanShare.getUser().getServer().smb.findClose(this.searchContext, this.cleanShare);			
		} catch (NqException e) {
			TraceLog.get().caught(e);
			if (e instanceof SmbException) {
				SmbException smbe = (SmbException) e;
				SmbExceptionMapper.mapSmbException(smbe);
				TraceLog.get().error(SmbExceptionMapper.mapSmbException(smbe).toString(), smbe.getErrCode());
			}
			if (e.getCause() instanceof SmbException) {
				SmbException smbe = (SmbException) e.getCause();
				SmbExceptionMapper.mapSmbException(smbe);
				TraceLog.get().error(SmbExceptionMapper.mapSmbException(smbe).toString(), smbe.getErrCode());
			} else
				TraceLog.get().error(e.toString(), e.getErrCode());
		} finally {
        	// Runs on both success and failure, so the names list is emptied even when the close
        	// request fails.
        	firstNames.clear();
        }
		TraceLog.get().exit(res, 2000);	
	}
	
	@Override
	public int getReferentHashCode() {
		return referentHashCode;
	}
}
