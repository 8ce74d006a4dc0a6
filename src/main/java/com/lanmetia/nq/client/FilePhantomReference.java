/*
 * Keeps the server, share, mount and file id of a File so the open file can be closed after the
 * File object becomes phantom reachable. clean() first sends a close for the saved file id. Only
 * if that close succeeds does it remove the id from the share's files collection and ask Share to
 * disconnect the share for that mount and server. A failed close is logged and ends clean() early,
 * leaving the id registered and the share connected.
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

@Corporate
@Standalone
@Iot
@Lite
public class FilePhantomReference extends PhantomReference<Object> implements JnqPhantomReference {
	
	private Server    cleanServer;
	private Share     cleanShare;
	private Mount     cleanMount;
	/**
	 * This is the same array reference the File held. It serves both as the close target and as
	 * the value passed to cleanShare.files.remove.
	 */
	private byte[] 	  cleanFid;
	private int referentHashCode;

	private static final String FILE_HASHCODE = "File reference hashcode = ";
	
	/**
	 * Declared to throw NqException, so callers must handle a failure while the referent's fields
	 * are being captured.
	 */
	public FilePhantomReference(File referent, ReferenceQueue<? super Object> q) throws NqException {
		super(referent, q);
		TraceLog.get().enter(FILE_HASHCODE + referent.hashCode(), 2000);	
		this.cleanShare = referent.share;
		this.cleanServer = referent.getServer();
		this.cleanFid = referent.fid;		
		this.cleanMount = referent.mount;		
		referentHashCode = referent.hashCode();
		TraceLog.get().exit(FILE_HASHCODE + referentHashCode, 2000);	
	}
	
	@Override
	public void clean() {
		TraceLog.get().enter(FILE_HASHCODE + referentHashCode, 2000);		
        int res = 0;
        try{
			// res stays 0 unless cleanDoClose returns, and both exit traces report it.
			res = cleanServer.smb.cleanDoClose(cleanShare, cleanFid);
		} catch (NqException e) {
			TraceLog.get().caught(e);
			if (e instanceof SmbException) {
				SmbException smbe = (SmbException) e;
				SmbExceptionMapper.mapSmbException(smbe);
				TraceLog.get().error(SmbExceptionMapper.mapSmbException(smbe).toString(), smbe.getErrCode());
			} else
				TraceLog.get().error(e.toString(), e.getErrCode());
			TraceLog.get().exit(res, 2000);		
			return;
		} 
        // Reached only after a successful close, so the id is never dropped while the close
        // request has failed.
        cleanShare.files.remove(this.cleanFid);
        try {
            // A failure here is only logged: by this point the file is already closed and its id
            // already removed.
            Share.disconnectShareInternally(this.cleanMount, this.cleanServer, this.cleanShare);//Drop the corresponding share
        }
        catch (NqException e1) {
        	TraceLog.get().caught(e1);
        	TraceLog.get().exit(200);
			if (e1 instanceof SmbException) {
				SmbException smbe = (SmbException) e1;
				TraceLog.get().error(SmbExceptionMapper.mapSmbException(smbe).toString(), smbe.getErrCode());
			} else
				TraceLog.get().error(e1.toString(), e1.getErrCode());		
        }
		TraceLog.get().exit(res, 2000);		
	}
	
	@Override
	public int getReferentHashCode() {
		return referentHashCode;
	}
}
