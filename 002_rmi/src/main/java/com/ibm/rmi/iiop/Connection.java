/*
 * Manages one GIOP connection for either the client or the server side: it frames incoming GIOP
 * messages out of a shared read buffer, routes them, and writes outgoing requests, fragments and
 * replies. doReaderWorkOnce reads one message through createInputStream and passes it to
 * processInput, which hands requests to the ORB's thread pool, completes the OutCallDesc that a
 * sender in send is polling for replies, and queues fragments and cancel or exception markers in
 * per-request lists that getNextFragment drains. doWork serves a received request or locate
 * request and sends its reply. The out_calls and fragments tables and the state field are shared
 * by reader, worker and sending threads, and state changes go through setState so threads blocked
 * until setStreams makes the connection ESTABLISHED wake up. purge_calls fails outstanding calls
 * and fragment waiters when the peer closes or reading fails, and the service contexts sent with
 * requests and replies are built once per connection and cached.
 */
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.LSDPlugin;
import com.ibm.CORBA.iiop.LSDPlugin_02;
import com.ibm.CORBA.iiop.ORBConnection;
import com.ibm.CORBA.iiop.PMIPlugin;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.iiop.ServiceContext;
import com.ibm.CORBA.ras.ORBRas;
import com.ibm.CORBA.transport.TransportConnection;
import com.ibm.org.omg.CORBA.ValueDefPackage.FullValueDescription;
import com.ibm.org.omg.SendingContext.CodeBase;
import com.ibm.org.omg.SendingContext.CodeBaseHelper;
import com.ibm.rmi.CodeSetComponentInfo;
import com.ibm.rmi.RequestHandler;
import com.ibm.rmi.ServerGIOP;
import com.ibm.rmi.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

import org.omg.CORBA.COMM_FAILURE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.NO_RESPONSE;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TRANSIENT;
import org.omg.CORBA.UNKNOWN;

public class Connection implements CDRConnection, PartnerVersion, ORBConnection {

    private static final String thisClassName =
        "com.ibm.rmi.iiop.Connection";

    /* connection states */
    private static final int OPENING	    = 1;
    /**
     * Only setStreams moves a connection from OPENING to ESTABLISHED; threads blocked in
     * checkEstablished or isClosed wait for that change, and any other state after it makes
     * checkEstablished throw TRANSIENT.
     */
    private static final int ESTABLISHED    = 2;
    private static final int CLOSE_SENT	    = 3; // server only
    private static final int CLOSE_RECVD    = 4;
    /**
     * Set by abortConnection and by purge_calls(CONN_ABORT); together with CLOSE_RECVD and CLOSED
     * it makes a later purge_calls skip failing calls and only set CLOSED.
     */
    private static final int ABORT	    = 5;
    /**
     * Set by send when writing throws IOException; since it is not ESTABLISHED, later sends on
     * this connection fail in checkEstablished.
     */
    private static final int FAILING	    = 6; // client only
    private static final int CLOSED	    = 7;

    /**
     * Sentinels queued in fragment lists and recognised by identity: END_FRAG follows the last
     * fragment of a message, and CANCEL_REQUEST, pushed to the head on a peer cancel, makes
     * getNextFragment throw CancelRequestException.
     */
    private static final Object END_FRAG = new Object();
    private static final Object CANCEL_REQUEST = new Object();
    /**
     * Reasons passed to purge_calls: CONN_REBIND fails calls with a COMPLETED_NO COMM_FAILURE and
     * moves to CLOSE_RECVD, CONN_ABORT uses COMPLETED_MAYBE and moves to ABORT.
     */
    public static final int CONN_ABORT = 1;
    public static final int CONN_REBIND = 2;

    /**
     * Shared by all connections and advanced only under the Connection.class lock in
     * updateTimeStamp, so each stamp handed out is unique and larger than all earlier ones.
     */
    private static long globalTimeCounter = 0;
    private FVDCodeBaseDelegate cbd = null;
    protected ORB orb;
    protected long timeStamp = 0;
    protected boolean isServer = false;
    /**
     * Maps an Integer request id to a LinkedList holding IIOPInputStream fragments, END_FRAG,
     * CANCEL_REQUEST, a SystemException or a user exception id String; processInput and
     * purge_calls fill the lists and getNextFragment drains and removes them.
     */
    protected Hashtable fragments;

    /**
     * Zero major means the partner version is not yet known; setPartnerVersion keeps whichever
     * version arrives first.
     */
    private short partnerMajor = 0;
    private short partnerMinor = 0;
    private short partnerExtended;
    /**
     * Outstanding outgoing calls keyed by Integer request id; send and sendFragment register an
     * OutCallDesc, processInput completes it when the reply arrives, purge_calls fails and clears
     * them, and send removes its own entry on every exit.
     */
    private Hashtable out_calls = new Hashtable();
    /**
     * Number of incoming requests being served, raised by requestBegins and lowered by
     * requestEnds; isBusy and cleanUp treat any nonzero value as busy.
     */
    protected int requestCount = 0;
    protected ServerGIOP server;

    /**
     * GIOP version of the first message received, 1.0 until then; sendCloseConnection writes its
     * CloseConnection header with it.
     */
    private byte GIOPMajor = 1;
    private byte GIOPMinor = 0;

    private boolean firstMessage	= true;
    /**
     * Stays true until the first send, sendFragment or doWork, so isBusy reports a fresh
     * connection as busy before it has carried traffic.
     */
    private boolean newConnection	= true;

    /**
     * Once set, getServiceContexts and getServiceContextReplyList stop returning the first-message
     * contexts, unless the ORB is set to always send them.
     */
    private boolean postInitialRequestContexts = false;
    private boolean postInitialReplyContexts = false;

    /**
     * Negotiated char and wchar code sets, zero until getServiceContexts negotiates them or
     * setCodeSets is called.
     */
    private int tcsChar = 0;
    private int tcsWChar = 0;

    /**
     * oldCodeBaseServerIOR records which IOR object the cached cbd delegate was built from, so
     * getFVDCodeBase can tell when a different one has been set.
     */
    private IOR codeBaseServerIOR = null;
    private IOR oldCodeBaseServerIOR = null;
    private String connectionString = null;
    private int state;

    protected InputStream  inputStream;
    protected OutputStream outputStream;
    protected boolean versionIdSent = false;

    /**
     * Shared read buffer: received but unconsumed bytes lie between startMsgOffset and
     * endDataOffset, and bytesAlreadyRead counts them for the message being framed; a message that
     * would run past the end of buf is read into an array of its own instead.
     */
    byte[] buf;
    private int startMsgOffset = 0;
    private int endDataOffset = 0;
    private int bytesAlreadyRead = 0;
    /**
     * Replaced by the ORB's buffer size in the main constructor; read-ahead into buf stops at
     * halfBufferSize, e.g. 1024 for 2048, and past that mark only bytes of the current message are
     * read.
     */
    private int bufferSize = 2048;
    private int halfBufferSize = (bufferSize / 2);

    /**
     * Milliseconds getNextFragment waits for the next fragment; zero waits without limit.
     */
    private int fragTimeout = 0;

    private TransportConnection transportConnection = null;

    private PMIPlugin pmiServer;
    private LSDPlugin lsdPlugin;

    /**
     * Initialised from the ORB and sent back as the body of LOC_NEEDS_ADDRESSING_MODE locate
     * replies and of needs-addressing request replies.
     */
    private short addressingDisposition = 0;

    /**
     * Cached by getServiceContexts and getServiceContextReplyList and cleared by cleanUp, so each
     * is built at most once between cleanups.
     */
    private ServiceContext[] requestContexts = null;
    private ServiceContext[] replyContexts = null;
    private ServiceContext[] firstRequestContexts = null;

    /**
     * Every state change goes through here so notifyAll wakes threads blocked in
     * waitForStateChange.
     */
    private synchronized void setState(int newState) {
        state = newState;
        notifyAll();
    }

    /**
     * Returns only once state differs from currentState; interrupts are swallowed and the wait
     * resumes, so a caller waiting on OPENING stays blocked until setStreams or another state
     * change.
     */
    private synchronized void waitForStateChange(int currentState) {
        while (state == currentState) {
            try {
                wait();
            } catch (InterruptedException ex) { }
        }
    }

    /**
     * Sets only the timestamp; orb, buffers and streams stay null and state stays 0, so most
     * methods need the main constructor.
     */
    public Connection() {
        updateTimeStamp();
    }

    public com.ibm.rmi.iiop.ORB getORB() {
        return orb;
    }

    /**
     * Starts with a retry count of zero so _locate may retry once with a different addressing
     * disposition.
     */
    public IOR locate(int requestID, IOR target, byte major, byte minor,
            short addressingDisposition) {
        return _locate(requestID, target, major, minor, addressingDisposition,
                0);
    }

    /**
     * Sends a LocateRequest and blocks in send for the reply; returns null for OBJECT_HERE and the
     * IOR read from the reply body for OBJECT_FORWARD, and throws for an unknown object, a system
     * exception or an unexpected status.
     */
    private IOR _locate(int requestId, IOR target, byte major, byte minor,
            short addressingDisposition, int retryCount) {
        // Create LocateRequestMessage:
        LocateRequestMessage request = new LocateRequestMessage(requestId,
                target, major, minor, addressingDisposition);

        // Create output stream:
        IIOPOutputStream os = (IIOPOutputStream) orb.newOutputStream(this,
                major, minor);

        // Write LocateRequestMessage:
        request.write(os);
        // send reads the request id and message type from the message attached here, so it has to
        // be set before sending.
        os.setMessage(request);

        // Send and wait for the reply:
        IIOPInputStream _is = send(os, false);
        LocateReplyMessage reply = (LocateReplyMessage) _is.getMessage();

        // Process reply:
        switch (reply.getLocateReplyStatus()){
            case LocateReplyMessage.UNKNOWN_OBJECT:
                // Spec says: "No special information follows"
                throw new OBJECT_NOT_EXIST(
                        "LocateRequest " + requestId +
                            " received LocateReply.UNKNOWN_OBJECT",
                        1229126657,
                        CompletionStatus.COMPLETED_NO);
            case LocateReplyMessage.OBJECT_HERE:
                // Spec says: "No IOR follows"
                return null;
            case LocateReplyMessage.OBJECT_FORWARD:
                com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(orb);
                ior.read(_is);
                return ior;
            // The server asked for another addressing mode: one retry uses the disposition it
            // returned, and a second such reply throws INTERNAL, so the recursion goes at most one
            // level deep.
            case LocateReplyMessage.LOC_NEEDS_ADDRESSING_MODE:
                short newAddrDisp = reply.getAddressingDisposition();
                if (retryCount > 0) {
                    throw new INTERNAL("LocateRequest " + requestId +
                            " received LocateReply.LOC_NEEDS_ADDRESSING_MODE" +
                            " twice",
                            1229125049,
                            CompletionStatus.COMPLETED_NO);
                } else {
                    return _locate(requestId, target, major, minor,
                            newAddrDisp, ++retryCount);
                }
            case LocateReplyMessage.LOC_SYSTEM_EXCEPTION:
                throw reply.getSystemException();
            default:
                throw new INTERNAL("LocateRequest " + requestId +
                        " received unknown LocateReply status: " +
                        reply.getLocateReplyStatus(),
                        1229124997,
                        CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Locking on the class rather than the instance keeps the shared counter consistent across
     * connections; calling this again makes the connection look fresher to isMoreStaleThan.
     */
    public void updateTimeStamp() {
        synchronized (Connection.class) {
            timeStamp = globalTimeCounter++;
        }
    }
    /**
     * True when this stamp is smaller than target's, e.g. 5 against 9, and true for a null target;
     * target has to be a Connection because of the cast.
     */
    public boolean isMoreStaleThan(ORBConnection target) {
        if (target == null) return true;
        if (timeStamp < ((Connection)target).timeStamp) {
            return true;
        }
        return false;
    }
    /**
     * Needs a transport connection, which exists only from setStreams until delete, purge_calls or
     * cleanUp removes it; otherwise this dereferences null.
     */
    public int localPort() {
	return transportConnection.getLocalPort();
    }
    public String localHost() {
	return transportConnection.getLocalHostName();
    }
    /**
     * The plugin may stay null; requestBegins and requestEnds check before notifying it.
     */
    public void pmiInit() {
        if (orb != null)
            pmiServer = orb.getPMIServer();
    }

    /**
     * A null plugin makes doWork and doLocateRequestWork skip the direct-IOR lookup.
     */
    public void lsdInit() {
        if (orb != null) {
            lsdPlugin = orb.getLSDPlugin();
        }
    }
    /**
     * Buffer size, fragment timeout and addressing disposition come from the ORB; the connection
     * starts OPENING and stays there until setStreams supplies the streams.
     */
    public Connection(ORB orb, ServerGIOP server, boolean serverSide) {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4132L,
                    this, "<init>:512");
        }
	this.orb = (com.ibm.CORBA.iiop.ORB) orb;
	this.server = server;
	fragments = new Hashtable();
	bufferSize = orb.getBufferSize();
	halfBufferSize = bufferSize/2;
	buf = new byte[bufferSize];
	fragTimeout = orb.getFragmentTimeout();
	addressingDisposition = orb.getAddressingDisposition();
	if (serverSide) isServer = true;
        state = OPENING;
	pmiInit();
	lsdInit();
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                    this, "<init>:545");
        }
    }

    /**
     * The first call fixes the version because partnerMajor is zero only until then; later calls
     * with a different version are traced but change nothing.
     */
    public synchronized void setPartnerVersion(
        short major, short minor) {
        if (partnerMajor == 0) {
            partnerMajor = major;
            partnerMinor = minor;
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(
                    4112L,
                    this, "Connection.setPartnerVersion:556",
                    "partnerVersion set to 0x" +
                        Integer.toHexString(major) + ":" + minor);
	    }
        } else if (partnerMajor != major || partnerMinor != minor) {
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(
                    4112L,
                    this, "Connection.setPartnerVersion:564",
                    "PartnerVersion conflict: received 0x" +
                        Integer.toHexString(partnerMajor) + ":" + partnerMinor
                        + ", previously 0x" + Integer.toHexString(major)
                        + ":" + minor);
            }
        }
    }

    public synchronized void setPartnerExtended(short extended) {
        partnerExtended = extended;
    }

    public synchronized short getPartnerMajor() {
        return partnerMajor;
    }
    public synchronized short getPartnerMinor() {
        return partnerMinor;
    }
    public synchronized short getPartnerExtended() {
        return partnerExtended;
    }

    /**
     * Returns the service contexts for an outgoing request: the first-request set, which adds
     * CodeSets and SendingContextRunTime to the base contexts, until setPostInitialRequestContexts
     * is called, and the cached later-request set after that.
     */
    public synchronized final ServiceContext[]
        getServiceContexts(IOR ior,
                        byte major, byte minor) {
	// Bootstrap IORs get only the partner context, built fresh on each call and without touching
	// the caches.
	if (ior.isBootstrap()) {
	    return new ServiceContext[] {
	    	orb.getPartnerServiceCtx()
	    };
	}

	// Built once from the first non-bootstrap IOR and version passed in; later calls reuse the
	// arrays whatever their arguments until cleanUp clears them.
	if (requestContexts == null) {
	    ArrayList baseServiceContexts = new ArrayList();
	    ArrayList firstOnlyServiceContexts = new ArrayList();

	    baseServiceContexts.add(
		orb.getPartnerServiceCtx());
	    // Added only when major is at most 1 and minor at most 2, so GIOP 1.2 gets the stream
	    // format version context and 1.3 does not.
	    if ((major <= 1) && (minor <= 2)) {
	        baseServiceContexts.add(orb.getStreamFormatVersionCtx());
	    }

	    CodeSetComponentInfo.CodeSetContext ctx = null;
	    CodeSetComponentInfo codeset =
		(CodeSetComponentInfo) ior.getCodeSetComponentInfo();
	    // Negotiating against the IOR's code sets also sets this connection's code sets, and the
	    // result is marshalled with its endian flag as context id 1 for the first request.
	    if (codeset != null) {
		ctx = (CodeSetComponentInfo.CodeSetContext)
			orb.getCodeSetComponentInfo().negotiate(codeset);
		if (ctx != null) {
		    setCodeSets(ctx.char_data, ctx.wchar_data);
		    com.ibm.CORBA.iiop.CDROutputStream cos =
			orb.newOutputStream();
		    cos.putEndian();
		    ctx.write(cos);
		    // service context id 1: CodeSets
		    firstOnlyServiceContexts.add(com.ibm.CORBA.iiop.ORB.createServiceContext(
			1, cos.toByteArray()));
		    cos.releaseBuffer();
		}
	    }

	    // With codebase support the codebase servant reference is marshalled as context id 6, also
	    // part of the first-request set.
	    if (orb.getCbSupported()) {
		IIOPOutputStream cos =
		    (IIOPOutputStream) orb.newOutputStream(this);
		cos.putEndian();
		cos.write_Object(orb.getCodeBaseServant(this));
		// service context id 6: SendingContextRunTime
		firstOnlyServiceContexts.add(
		    com.ibm.CORBA.iiop.ORB.createServiceContext(
			6, cos.toByteArray()));
		cos.releaseBuffer();
	    }

	    // Base contexts come first and first-only ones after, e.g. partner, stream format version,
	    // CodeSets, SendingContextRunTime.
	    firstRequestContexts =
		new ServiceContext[baseServiceContexts.size() +
	    			firstOnlyServiceContexts.size()];

	    int x = 0;
	    for (int i = 0; i < baseServiceContexts.size(); i++) {
		firstRequestContexts[x++] =
		    (ServiceContext) baseServiceContexts.get(i);
	    }

	    for (int i = 0; i < firstOnlyServiceContexts.size(); i++) {
		firstRequestContexts[x++] =
		    (ServiceContext) firstOnlyServiceContexts.get(i);
	    }

	    // When the ORB always sends connection contexts, later requests carry the full
	    // first-request set; otherwise only the base set.
	    if (orb.alwaysSendConnectionContexts()) {
		requestContexts = firstRequestContexts;
	    } else {
		requestContexts =
		    (ServiceContext[])
			baseServiceContexts.toArray(new ServiceContext[0]);
	    }
	}

	// This method never sets the flag; until a caller does, every call returns the first-request
	// set.
	if (!isPostInitialRequestContexts()) {
	    return firstRequestContexts;
	} else {
	    return requestContexts;
	}
    }

    /**
     * Returns the connection contexts for an outgoing reply: a cached array holding the
     * SendingContextRunTime context, or an empty array without codebase support; after the first
     * call it returns null unless the ORB always sends connection contexts.
     */
    public final ServiceContext[]

    getServiceContextReplyList() {
	if (!orb.alwaysSendConnectionContexts() &&
	    isPostInitialReplyContexts()) {
	    // Connection contexts go with the first reply only,
	    // unless the ORB is set to always send them
	    return null;
	}

	if (replyContexts == null) {
	    if (orb.getCbSupported()) {
		replyContexts = new ServiceContext[1];
		IIOPOutputStream cos =
		    (IIOPOutputStream) orb.newOutputStream(this);
		cos.putEndian();
		cos.write_Object(orb.getCodeBaseServant(this));
		// service context id 6: SendingContextRunTime
		replyContexts[0] =
		    com.ibm.CORBA.iiop.ORB.createServiceContext(
			6, cos.toByteArray());
		cos.releaseBuffer();
	    } else {
		replyContexts = new ServiceContext[0];
	    }
	}

	// Setting the flag here is what sends the second and later replies into the null return above.
	setPostInitialReplyContexts();
	return replyContexts;
    }

    public synchronized void setAddressingDisposition(short addrDisp) {
        addressingDisposition = addrDisp;
    }
    public synchronized short getAddressingDisposition() {
        return addressingDisposition;
    }

    public synchronized boolean isPostInitialRequestContexts() {
        return postInitialRequestContexts;
    }

    public synchronized boolean isPostInitialReplyContexts() {
        return postInitialReplyContexts;
    }

    public synchronized
    void

    setPostInitialRequestContexts() {
        postInitialRequestContexts = true;
    }

    public synchronized
    void

    setPostInitialReplyContexts() {
        postInitialReplyContexts = true;
    }

    public synchronized void setCodeBaseRef(IOR ref) {
	codeBaseServerIOR = ref;
    }

    public synchronized IOR getCodeBaseRef() {
	return codeBaseServerIOR;
    }

    public synchronized void setCodeSets(int tcsC, int tcsW) {
	tcsChar = tcsC;
	tcsWChar = tcsW;
    }

    public synchronized int getCharCodeSet() {
	return tcsChar;
    }

    public synchronized int getWCharCodeSet() {
	return tcsWChar;
    }

    /**
     * Builds the codebase delegate lazily and rebuilds it when codeBaseServerIOR is a different
     * object than the one cached, compared by identity; the lock is taken on the current IOR
     * object.
     */
    public CodeBase getFVDCodeBase() {
	synchronized (codeBaseServerIOR) {
	    if (cbd == null || oldCodeBaseServerIOR != codeBaseServerIOR) {
		cbd =
		    FVDCodeBaseDelegate
			.createFVDCodeBaseDelegate(
			    orb, codeBaseServerIOR);
	        oldCodeBaseServerIOR = codeBaseServerIOR;
	    }
	}

        return cbd;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public ServerGIOP getServerGIOP() {
        return server;
    }

    public boolean isVersionIdSent() {
        return versionIdSent;
    }

    public void setVersionIdSent() {
        versionIdSent = true;
    }

    /**
     * Frames the next GIOP message from the input stream: completes the 12-byte header, reads the
     * body into buf or into its own array, and wraps the result in the stream type for its message
     * type, advancing the buffer offsets for the next call.
     */
    public IIOPInputStream createInputStream()
                          throws Exception {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                    this, "createInputStream:883");
        }

	byte[] otherBuf = null;
	// Twelve bytes is the fixed GIOP header, which Message.createMessage needs to learn the
	// message type and size.
	int fixedHeaderSize = 12; // GIOP message header length

	// Bytes read ahead by an earlier call count toward this message.
	bytesAlreadyRead = endDataOffset - startMsgOffset;

	if (bytesAlreadyRead < fixedHeaderSize) {

	    // With bufferSize 2048 the threshold is 0.8 × 1024 = 819.2, so a partial header ending
	    // past byte 819 is copied to offset 0 of a fresh array before reading on, restoring room
	    // for read-ahead.
	    if (endDataOffset > 0.8 * halfBufferSize) {
		byte[] temp = buf;
		buf = new byte[bufferSize];
		System.arraycopy(temp,startMsgOffset, buf, 0, bytesAlreadyRead);
		startMsgOffset = 0;
		endDataOffset = bytesAlreadyRead;
	    }

	    // Read rest of header
	    int bytesNeeded = fixedHeaderSize - bytesAlreadyRead;
	    // The third argument is the minimum to read and the fourth the most offered, so at least
	    // the rest of the header arrives and more may be taken in up to the half-buffer mark.
	    readMoreData(buf, endDataOffset, bytesNeeded, (halfBufferSize - endDataOffset));
	}
	Message msg;
	try {
	    msg = Message.createMessage(buf, startMsgOffset);
	    // A minor version above the ORB's maximum is handled like a version error from
	    // createMessage: a MessageError naming the supported version is sent one-way and the
	    // exception is rethrown to the reader.
	    if ( msg.getGIOPMinor() > orb.getMaxGIOPMinor() ){
            throw new GIOPVersionException(msg.getGIOPMajor()+"."+msg.getGIOPMinor());
	    }
	} catch (GIOPVersionException e){
	    if (ORBRas.isTrcLogging) {
		ORBRas.orbTrcLogger.trace(8208L,
	                this, "createInputStream:924", e.toString());
	    }

	    IIOPOutputStream ostream = new IIOPOutputStream(orb, this);
	    ostream.setMessage(new MessageErrorMessage((byte)1, orb.getMaxGIOPMinor()));
	    send(ostream, true);
            throw e;
	}

	int size = msg.getSize();

	// Only the first message received sets GIOPMajor and GIOPMinor.
	if (firstMessage == true) {
	    firstMessage = false;
	    GIOPMajor = msg.getGIOPMajor();
	    GIOPMinor = msg.getGIOPMinor();
	}

	// A message running past the end of buf gets its own array seeded with the bytes already read;
	// e.g. a 10000-byte message with a 2048-byte buffer starts with 2048 bytes and
	// readRemainingData grows it.
	if ((startMsgOffset + size) > buf.length)
	{
	    // start with a buffer of ordinary size; it grows as the data arrives
	    otherBuf = new byte[Math.max(bytesAlreadyRead, Math.min(size, bufferSize))];
	    System.arraycopy(buf, startMsgOffset, otherBuf, 0, bytesAlreadyRead);
	}

        if (size > bytesAlreadyRead)
	{
	    if (otherBuf == null) {
		// If the message ends past 80% of the half buffer, only its remaining bytes are read;
		// otherwise read-ahead continues up to halfBufferSize, so following messages may arrive in
		// the same read.
		int limit;
		// read to end of data
		if ((startMsgOffset + size) > 0.8 * halfBufferSize) {
		    limit = size - bytesAlreadyRead;
		} else {
		    limit = (halfBufferSize - endDataOffset);
		}
		readMoreData(buf, endDataOffset, (size - bytesAlreadyRead), limit);
	    }
	    else {
		// read to end of data

		otherBuf = readRemainingData(otherBuf, bytesAlreadyRead, size);
	    }
	}

	IIOPInputStream _is;
	// In the shared buffer the next message starts right after this one, where any read-ahead
	// bytes already wait.
	if (otherBuf == null) {
	    _is = createStreamObject (buf, startMsgOffset, msg);
	    // update start of next message offset
	    startMsgOffset += size;
	} else {
	    // The bytes buffered after startMsgOffset were copied into otherBuf, so the next call
	    // computes bytesAlreadyRead as zero and reads afresh.
	    _is = createStreamObject (otherBuf, 0, msg);
	    // the message was read into its own buffer; reset the end of
	    // buffered data to the start offset
	    endDataOffset = startMsgOffset;
	}

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                    this, "createInputStream:991");
        }

	return _is;
    }
    /**
     * Requests become ServerRequestImpl and replies ClientResponseImpl; a LocateRequest gets the
     * ORB set and falls through to a plain IIOPInputStream like the other control and fragment
     * types, and any other type throws INTERNAL.
     */
    private IIOPInputStream createStreamObject (
		    byte[] buf, int startMsgOffset, Message msg)
                throws Exception {
        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                    this, "createStreamObject:1006");
        }

        IIOPInputStream _is = null;
	int msgType = msg.getType();

	switch (msgType){
	case Message.GIOPRequest:
	    RequestMessage rmsg = (RequestMessage) msg;
            rmsg.setOrb((com.ibm.CORBA.iiop.ORB) orb);

            ServerRequestImpl serverRequest = new ServerRequestImpl(this,  buf,
                    rmsg, startMsgOffset);

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L,
                        this, "createStreamObject:1021");
            }
            return serverRequest;
	case Message.GIOPReply:
            ClientResponseImpl clientResponse = new ClientResponseImpl(this,
                    buf, (ReplyMessage) msg, startMsgOffset);
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L,
                        this, "createStreamObject:1032");
            }
            return clientResponse;
	case Message.GIOPLocateRequest:
            ((LocateRequestMessage)msg).setOrb((com.ibm.CORBA.iiop.ORB) orb);
	case Message.GIOPCancelRequest:
	case Message.GIOPCloseConnection:
	case Message.GIOPMessageError:
	case Message.GIOPLocateReply:
	case Message.GIOPFragment:
	    _is = new IIOPInputStream(this, buf, msg, startMsgOffset);
            break;
	default:
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exit(4100L,
                        this, "createStreamObject:1059");
            }
	    throw new INTERNAL("Bad GIOP message type:0x" + Integer.toHexString(msgType),
		1229125000,
		CompletionStatus.COMPLETED_NO);
	}

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                    this, "createStreamObject:1050");
        }

	return _is;
    }
    /**
     * Fills buffer from offset up to size bytes and returns the array holding them, which is a new
     * one whenever the given one fills up.
     */
    private byte[] readRemainingData(byte[] buffer, int offset, int size) throws IOException {
	while (offset < size) {
	    if (offset == buffer.length) {
		// Doubles until the array exceeds half the message, then jumps to exactly size; e.g. size
		// 10000 from 2048 grows to 4096, 8192 and then 10000.
		int newLength = (buffer.length > size / 2) ? size : buffer.length * 2;
		byte[] temp = new byte[newLength];
		System.arraycopy(buffer, 0, temp, 0, offset);
		buffer = temp;
	    }
	    int chunk = buffer.length - offset;
	    readMoreData(buffer, offset, chunk, chunk);
	    offset += chunk;
	}
	return buffer;
    }

    /**
     * Reads at least limit and at most size bytes starting at offset, looping because one read may
     * return fewer; each read asks for all the room still left up to size.
     */
    private void readMoreData(byte[] buffer, int offset, int limit, int size) throws IOException {

	int totalBytesRead = 0;
	int numBytes=0;
	int tries = 0;

	while (totalBytesRead < size)
    {
        tries = 0;

        while (true)
        {
            try
            {
                numBytes = inputStream.read(buffer, (offset + totalBytesRead), (size - totalBytesRead));
                break;
            }
            catch (SocketException ioe)
            {
                // retry a failed read up to five times
                if(tries++ < 5)
                    continue;
                else
                    throw ioe;
            }
        }

	    // A negative count means end of stream; the IOException reaches doReaderWorkOnce, which
	    // fails pending calls with CONN_ABORT.
	    if (numBytes < 0) {
	        throw new IOException ("bytesRead < 0");
	    }
	    totalBytesRead += numBytes;

	    if (totalBytesRead >= limit) break;
	}

        // Offsets are tracked only for the shared buffer; readRemainingData keeps its own offset
        // for a separate array.
        if (buffer == buf) {
    	    endDataOffset += totalBytesRead;
    	    bytesAlreadyRead += totalBytesRead;
    	}
    }

    /**
     * Routes one framed message by type: requests to the thread pool, replies to their waiting
     * call or fragment list, cancels and fragments to fragment lists, and close or error messages
     * to purge_calls.
     */
    void processInput(IIOPInputStream is) {
	Integer requestId;
	int messageType;

	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.entry(4100L,
		this, "processInput:1124");
	}

	Message msg = (Message)is.getMessage();
	messageType = msg.getType();
	requestId = new Integer(msg.getRequestId());

        /* Save away big streams for fragment assembly. */
        if (messageType != Message.GIOPFragment && msg.isFragmentToFollow()) {
	    /* The synchronized lock will be on the linked list and not
	     * the hashtable. This way while a fragment is being processed
	     * for a request the hashtable is not locked.
	     */
	    LinkedList fragList = new LinkedList();
	    // A non-fragment message that announces more fragments gets a new empty list under its id,
	    // replacing any older list for that id, before it is dispatched.
	    fragments.put(requestId, fragList);
	}
	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.trace(4112L,
		this, "processInput:1145", "messageType=" + msg.getTypeName());
	}

	switch (messageType) {
	case Message.GIOPRequest:
	case Message.GIOPLocateRequest: {
	    WorkUnitImpl wu =
		new WorkUnitImpl(server.getRequestHandler(), this, is);

	    // The request runs on a pool thread through WorkUnitImpl, so processInput returns without
	    // serving it.
	    orb.getThreadPool().startWorkerThread(wu);

	    break;
	}

	case Message.GIOPReply:
	case Message.GIOPLocateReply: {
	    // A reply for a call still waiting is marked received and handed to the OutCallDesc under
	    // the connection lock, where send picks it up by polling getStream.
	    OutCallDesc call = (OutCallDesc) out_calls.get(requestId);
	    if ((call != null) && !call.alreadyReceived()) {
            call.setReceived();
            synchronized(this) {
              call.complete(is);
            }
	    } else {
	    /* only return head of list if requestId is present */
	    LinkedList fragList = (LinkedList) fragments.get(requestId);
	    if (fragList != null) {
            synchronized (fragList) {
		     if (messageType ==  Message.GIOPReply) {
		           ReplyMessage replyMessage = (ReplyMessage) msg;
			   if (replyMessage.getReplyStatus() == ReplyMessage.SYSTEM_EXCEPTION) {
			   	SystemException sex = replyMessage.getSystemException();
				fragList.addFirst(sex);
			   }
			   else if (replyMessage.getReplyStatus() ==
                        ReplyMessage.USER_EXCEPTION) {
                    fragList.addFirst(replyMessage.getExceptionId());
			   }
		     }
		else if (messageType ==  Message.GIOPLocateReply) {
		           LocateReplyMessage locateReplyMessage = (LocateReplyMessage) msg;
			   if (locateReplyMessage.getLocateReplyStatus() ==
			       LocateReplyMessage.LOC_SYSTEM_EXCEPTION) {
				SystemException sex = locateReplyMessage.getSystemException();
				fragList.addFirst(sex);
		           }
		}
               fragList.notify();
             }
           }
        }   /*End of else block*/
	break;
        }
        case Message.GIOPCancelRequest: {
	    LinkedList fragList =
		(LinkedList) fragments.get(requestId);
	    if (fragList != null) {
		synchronized (fragList) {
		    // The head position makes a worker reading fragments see the cancel before any
		    // fragments still queued.
		    fragList.addFirst(CANCEL_REQUEST);
		    fragList.notify();
		}
	    }
	    break;
        }

	case Message.GIOPCloseConnection: {
	    // A CloseConnection from the peer fails outstanding calls with a COMPLETED_NO COMM_FAILURE
	    // and leaves the connection CLOSED.
	    purge_calls(Connection.CONN_REBIND);
	    break;
        }

	case Message.GIOPFragment: {
	    LinkedList fragList =
		(LinkedList) fragments.get(requestId);
	    // A fragment can arrive before any list exists for its id; creating one keeps it for the
	    // later reader.
	    if (fragList == null) {
		fragList = new LinkedList();
		fragments.put(requestId, fragList);
	    }
	    synchronized (fragList) {
		fragList.add(is);

		if (!msg.isFragmentToFollow()) {
		    // END_FRAG lets getNextFragment drop the list once only the marker is left.
		    fragList.add(END_FRAG);
	        }

		fragList.notify();
	    }

	    break;
	}

	default: {
	    // message error or unknown message type
	    purge_calls(Connection.CONN_ABORT);
	    break;
        }
        }


        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.exit(4100L,
                    this, "processInput:1258");
        }
    }

    /**
     * Fails every outstanding call and fragment waiter with a COMM_FAILURE, removes the transport
     * and leaves the connection CLOSED; synchronized so calls are not registered or completed
     * meanwhile.
     */
    private synchronized void purge_calls(int caller) {
	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.entry(4100L,
		this, "purge_calls:1276",
		"reason=" + caller + " connection state is " + state);
	}

	// Already closing or closed: only make sure the state is CLOSED, so a second purge does not
	// fail calls again.
	if (state == ABORT || state == CLOSE_RECVD || state == CLOSED) {
	    if (state != CLOSED) {
		setState(CLOSED);
	    }

	    if (ORBRas.isTrcLogging) {
		ORBRas.orbTrcLogger.exit(4100L,
		    this, "purge_calls:1298");
	    }

	    return;
	}

	COMM_FAILURE excp;
	// The message records the new state, 4 for CLOSE_RECVD or 5 for ABORT.
	if (caller == CONN_REBIND) {
	    setState(CLOSE_RECVD);
	    excp =
		new COMM_FAILURE(
		    "purge_calls:1319 reason=" + caller + " state=" + state,
		    1229124357,
		    CompletionStatus.COMPLETED_NO);
	} else { // CONN_ABORT
	    setState(ABORT);
	    excp =
		new COMM_FAILURE(
		    "purge_calls:1319 reason=" + caller + " state=" + state,
		    1229124358,
		    CompletionStatus.COMPLETED_MAYBE);
	}

	// And cleanup all starved callers
	for (Enumeration e = out_calls.elements(); e.hasMoreElements();) {
	    ((OutCallDesc) e.nextElement()).exception(excp);
	}

	// Fragment waiters get the exception at the head of their lists; the lists stay in fragments
	// until getNextFragment throws it and removes them.
	for (Enumeration e = fragments.elements(); e.hasMoreElements();) {
	    LinkedList fragList = (LinkedList) e.nextElement();
	    synchronized (fragList) {
		fragList.addFirst(excp);
		fragList.notify();
	    }
	}

	// Only out_calls is cleared; fragments is left for its waiters to drain.
	out_calls.clear();

	if (transportConnection != null) {
	    transportConnection.removeConnection();
	    transportConnection = null;
	}

	setState(CLOSED);

	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.exit(4100L,
		this, "purge_calls:1363");
	}
    }

    /**
     * Supplies the streams and transport and makes the connection ESTABLISHED, waking threads
     * blocked on OPENING.
     */
    public void setStreams(InputStream tis, OutputStream tos,
                                 TransportConnection tl) {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.trace(4112L,
                this, "setStreams:1385",
                "setting streams into " + this +
                " TransportConnection's connection parameters are:" +
                    tl.getConnectionParameterString());
        }

	inputStream = tis;
	outputStream = tos;
	transportConnection = tl;

	setState(ESTABLISHED);
    }

    /**
     * Only marks the state ABORT: the transport stays and no calls are failed, and a later
     * purge_calls just sets CLOSED because ABORT is one of its already-closing states.
     */
    public void abortConnection() {
	setState(ABORT);
    }

    public void delete() {
        delete(CONN_ABORT);
    }

    /**
     * The reason is not used; only the transport connection is removed and the state stays as it
     * was.
     */
    void delete(int caller) {
	if (transportConnection != null) {
	    transportConnection.removeConnection();
	    transportConnection = null;
	}
    }

    /**
     * Two-way send: returns the reply stream or throws.
     */
    public IIOPInputStream invoke(IIOPOutputStream os) throws SystemException {
    	return send(os, false);
    }

    /**
     * Writes a message under the connection lock and, unless it is one-way, waits for the reply
     * stream or an exception delivered to its OutCallDesc, honouring the ORB's request or
     * locate-request timeout.
     */
    public IIOPInputStream send(IIOPOutputStream os, boolean oneWay) {

	IIOPInputStream _is = null;
	newConnection = false;

	Message msg = (Message) os.getMessage();
	int requestId = msg.getRequestId();
	int messageType = msg.getType();
	OutCallDesc call = null;
        SystemException systemException=null;
        Object result=null;

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(8196L,
                    this, "send:1471", "reqID=" + requestId +
                    " type=" + msg.getTypeName());
        }

	try {
	    // Fragments reuse the OutCallDesc registered for their request; other messages register a
	    // new one, replacing any entry with the same id.
	    if (messageType != Message.GIOPFragment) {
		call = new OutCallDesc();
		out_calls.put(new Integer(requestId), call);
	    } else {
		call = (OutCallDesc) out_calls.get(new Integer(requestId));
	    }

	    checkEstablished();

            synchronized(this)
            {
                // The argument is true exactly when a reply is expected.
                transportConnection.preWrite(!oneWay);

                try {
                    os.writeTo(outputStream);
                    os.lastFragSent();
                    outputStream.flush();
                } catch (IOException ex) {
                    ORBRas.orbTrcLogger.exception(4104L,
                        this, "send:1495", ex);
                    // FAILING is not ESTABLISHED, so later sends on this connection fail in
                    // checkEstablished.
                    setState(FAILING);
                    throw new COMM_FAILURE(ex.toString(),
                        1229124368,
                        CompletionStatus.COMPLETED_NO);
                }
            }

	    if (oneWay) {
		if (ORBRas.isTrcLogging) {
		    ORBRas.orbTrcLogger.exit(8196L,
			this, "send:1508", "reqID=" + requestId + ":one-way");
		}
		return null;
	    }

            transportConnection.preReply();

	    int timeout;
	    if (os.getMessage() instanceof LocateRequestMessage) {
		timeout = orb.getLocateRequestTimeout();
	    } else {
		timeout = orb.getRequestTimeout();
	    }

	    // A timeout of zero waits without limit, and interrupts do not end the wait.
	    if (0 == timeout) {
		while (((_is = call.getStream()) == null) &&
			((systemException = call.getException()) == null)) {
		    try {
			call.waitForResponse();
		    } catch (java.lang.InterruptedException ex) {
			// ignored; keep waiting for the response
		    }
		}
	    } else {
		// The deadline is fixed before waiting: with timeout 5000, a wake-up after 3000 ms without
		// a result leaves timeToWait 2000, and once it is zero or less NO_RESPONSE with
		// COMPLETED_MAYBE is thrown.
		long timeToWait = timeout;
		long waitEnd = System.currentTimeMillis() + timeToWait;

		while (((_is = call.getStream()) == null) &&
			((systemException = call.getException()) == null)) {
		    if (timeToWait <= 0) {
			throw new org.omg.CORBA.NO_RESPONSE(
			    "Request " + requestId + " timed out",
			    1229126401,
			    CompletionStatus.COMPLETED_MAYBE);
		    }

		    try {
			call.waitForResponse(timeToWait);
		    } catch (InterruptedException ex) {
			// ignored; keep waiting for the remaining time
			if (ORBRas.isTrcLogging) {
			    ORBRas.orbTrcLogger.trace(8208L,
				this, "send:1566",
				"Request " + requestId + " timer interrupted");
			}
		    }
		    timeToWait = waitEnd - System.currentTimeMillis();
		}
	    }

            // An exception delivered to the call, such as the COMM_FAILURE from purge_calls, is
            // rethrown to the caller.
            if (systemException != null) {
                ORBRas.orbTrcLogger.exception(4104L,
                    this, "send:1580", systemException);
		throw systemException;
            }
	} finally {
	    // Runs on every exit, including one-way returns, timeouts and write failures, so a late
	    // reply finds no call in out_calls.
	    out_calls.remove(new Integer(requestId));
	}


	msg = (Message)_is.getMessage();
	// A reply announcing more fragments has the rest of its header read from the stream here
	// before it is returned, with a comm trace logged for the first fragment.
	if (msg.isFragmentToFollow()) {
	    //if last part of hdr is in next fragment then read here
	    msg.read(_is);

	    if (_is.isFirstFragment()) {
		_is.logCommTrace();
	    }
	}

	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.exit(8196L,
		this, "send:1603",
		"reqID=" + requestId + " type=" + msg.getTypeName());
	}

	return _is;
    }

    /**
     * Writes one piece of a fragmented outgoing message under the connection lock, keeping
     * out_calls in step: cancels remove the call, and request or locate-request pieces check it
     * has not already failed.
     */
    public void sendFragment(IIOPOutputStream os,
				    int requestId, int messageType, boolean firstFragment)
                        throws Exception {

	OutCallDesc call;
	newConnection = false;

	checkEstablished();

        synchronized (this) {
            try {
                // Dropping the call means a reply to the cancelled request is no longer matched.
                if (messageType == Message.GIOPCancelRequest) {
                    out_calls.remove(new Integer(requestId));
                } else if ((messageType == Message.GIOPRequest) ||
                    (messageType ==  Message.GIOPLocateRequest)) {

                    // The first piece registers the call and attaches it to the stream so later
                    // pieces of the same request find it through os.getCall().
                    if (firstFragment) {
                        call = new OutCallDesc();
                        out_calls.put(new Integer(requestId), call);
                        os.setCall(call);
                    } else {
                        call = os.getCall();
                    }

                    // If the call has already failed, e.g. through purge_calls after the
                    // connection dropped, the remaining pieces are not written.
                    SystemException exc = call.getException();
                    if (exc != null) {
                        ORBRas.orbTrcLogger.exception(4104L,
                            this, "sendFragment:1645", exc);
                        throw exc;
                    }
                }

                transportConnection.preWrite(false);

                os.writeTo(outputStream);
                outputStream.flush();
            } catch (Exception ex) {
                ORBRas.orbTrcLogger.exception(4104L,
                    this, "sendFragment:1657", ex);

                // removing the call keeps purge_calls() from failing it
                out_calls.remove(new Integer(requestId));

                throw ex;
            }
        }
    }

     /**
      * Writes a complete reply under the connection lock so it is not interleaved with other
      * writes; failures are logged and rethrown to doWork.
      */
     public void sendReply(com.ibm.CORBA.iiop.CDROutputStream os) throws Exception {

        // Check connection state:
        checkEstablished();

        // Synchronize on this connection:
        synchronized(this) {
            try {
                // Send reply:
                transportConnection.preWrite(false);
                os.writeTo(outputStream);
                outputStream.flush();
            } catch (Exception ex) {
                ORBRas.orbTrcLogger.exception(4104L,
                    this, "sendReply:1689", ex);
                throw ex;
            }
        }
    }


    /**
     * Blocks until the next queued item for the request is available and returns it as a fragment
     * stream, throwing instead when the item is a cancel or exception marker or the fragment
     * timeout passes.
     */
    public CDRInputStream getNextFragment(int requestId, int messageType)
    {

	LinkedList fragList = null;
	long timeToWait = fragTimeout;
	long waitEnd = System.currentTimeMillis() + timeToWait;

	Integer reqId = new Integer(requestId);
	Object msg;

	while (true) {
	    /* Fetch only this request's fragment list, so the
	     * hashtable is not locked while waiting.
	     */
	    if (fragments != null && fragList == null)  {
                // The list is fetched once; no list for the id means no fragment can arrive, so
                // MARSHAL is thrown.
                fragList = (LinkedList)fragments.get(reqId);
                if (fragList == null)
           		throw new MARSHAL("Request "
                  		+ requestId +
                  		":read beyond end of data. No fragments available.",
                  		1229125825,
                  		CompletionStatus.COMPLETED_MAYBE);
            }
	    synchronized (fragList) {
		if ((fragList == null) || fragList.isEmpty()) {
		    try {
			// The deadline is fixed on entry: with fragTimeout 30000, a reader woken after 20000
			// ms waits at most 10000 more, and then the list is removed and NO_RESPONSE thrown.
			if (fragTimeout == 0) {
			    fragList.wait();
			} else {
			    if (timeToWait <= 0) {
				fragments.remove(reqId);
				throw new org.omg.CORBA.NO_RESPONSE(
				"Request " + requestId + ":fragment timed out",
				1229126402,
				CompletionStatus.COMPLETED_NO);
			    }
			    fragList.wait(timeToWait);
			}
		    } catch (java.lang.InterruptedException ex) {}

		    timeToWait = waitEnd - System.currentTimeMillis();
		    continue;
		}

		msg = fragList.removeFirst();
		// Markers end the read and remove the list: a cancel becomes CancelRequestException, a
		// SystemException is rethrown and a String user exception id becomes UNKNOWN.
		if (msg == CANCEL_REQUEST) {
		    fragments.remove(reqId);
		    throw new CancelRequestException();
		} else if (msg instanceof SystemException) {
		    fragments.remove(reqId);
		    throw (SystemException) msg;
		} else if (msg instanceof String) {
		    fragments.remove(reqId);
		    throw new UNKNOWN((String) msg,
			    1229127326,
			    CompletionStatus.COMPLETED_MAYBE);
		}

		// When only END_FRAG is left the message is complete and its list is dropped, while the
		// fragment just removed is still returned.
		if (fragList.size() == 1 && fragList.getFirst()==END_FRAG) {
		    fragments.remove(reqId);
		}

		break;
            }
	}
	return (CDRInputStream) msg;
    }

    /**
     * Codebase objects are cached per IOR in a static table shared by all connections; a miss
     * narrows the object made from the stringified IOR to CodeBase and stores it.
     */
    private static CodeBase getCodeBase(ORB orb, IOR ref) {
	if (ref == null) {
	    throw new MARSHAL("Can't get codebase for null IOR",
	        1229125802,
	        CompletionStatus.COMPLETED_NO);
	}

	CodeBase cb = (CodeBase) cbs.get(ref);
	if (cb != null) {
	    return cb;
	}

	cb = CodeBaseHelper.narrow(orb.string_to_object(ref.stringify()));

	cbs.put(ref, cb);

	return cb;
    }

    private static Hashtable cbs = new Hashtable();

    /**
     * Each of these three methods logs an INTERNAL with COMPLETED_MAYBE and throws it, so none
     * returns a value.
     */
    public String getImplementation(String repId) {
	INTERNAL ne = new INTERNAL(
	    thisClassName + ".getImplementation no longer in use",
	    1229125056,
	    CompletionStatus.COMPLETED_MAYBE);

	ORBRas.orbTrcLogger.exception(4104L,
	    thisClassName, "getImplementation:1800", ne);

	throw ne;
    }

    public FullValueDescription getFVD(String repId) {
	INTERNAL ne = new INTERNAL(
	    thisClassName + ".getFVD no longer in use",
	    1229125057,
	    CompletionStatus.COMPLETED_MAYBE);

	ORBRas.orbTrcLogger.exception(4104L,
	    thisClassName, "getFVD:1816", ne);

	throw ne;
    }

    public String[] getBases(String repId) {
	INTERNAL ne = new INTERNAL(
	    thisClassName + ".getBases no longer in use",
	    1229125058,
	    CompletionStatus.COMPLETED_MAYBE);

	ORBRas.orbTrcLogger.exception(4104L,
	    thisClassName, "getBases:1831", ne);

	throw ne;
    }

    /**
     * Writes a bare CloseConnection header in the GIOP version of the first message received, or
     * 1.0 if none was; an IOException is logged and swallowed so cleanUp carries on.
     */
    private void sendCloseConnection () {

        Message msg = new Message(GIOPMajor, GIOPMinor);
        msg.setType(Message.GIOPCloseConnection);
        IIOPOutputStream os = (IIOPOutputStream)
			orb.newOutputStream(this, GIOPMajor, GIOPMinor);
        msg.write(os);
        os.setMessage(msg);
	try {

            transportConnection.preWrite(false);

	    os.writeTo(outputStream);
	    outputStream.flush();
	} catch (IOException ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                this, "sendCloseConnection:1859", ex);
	}
    }

    /**
     * Busy while incoming requests run, outgoing calls wait, or the connection has not carried
     * traffic yet.
     */
    public boolean isBusy() {
	if (requestCount > 0 || out_calls.size() > 0 || newConnection) {
            return true;
	}
        return false;
    }

    /**
     * Closes an idle connection under the connection lock and drops its cached contexts; errors
     * while closing are logged, not rethrown.
     */
    public synchronized void cleanUp() throws Exception {
	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.trace(4112L,
		this, "cleanUp:1896", "cleaning up " + this);
	}

	// A busy connection is left untouched: the exception comes before anything is closed.
	if (requestCount > 0 || out_calls.size() > 0) {
	    throw new Exception("Connection is busy");
        }

	try {
	    // Only the server side announces the close; purge_calls then moves CLOSE_SENT through
	    // CLOSE_RECVD to CLOSED.
	    if (isServer == true) {

                /* Connection is shutdown, no further requests will be received.
                 */
		sendCloseConnection();
                setState(CLOSE_SENT);
	    }
	    transportConnection.removeConnection();
	    transportConnection = null;
	    // The transport is already null here, so purge_calls only fails leftover waiters and sets
	    // the state.
	    purge_calls(Connection.CONN_REBIND);
	} catch (Exception ex) {
            ORBRas.orbTrcLogger.exception(4104L,
                this, "cleanUp:1921", ex);
	}


	// Clearing these makes the next getServiceContexts or getServiceContextReplyList call rebuild
	// them.
	codeBaseServerIOR = null;

	requestContexts = null;
	replyContexts = null;
	firstRequestContexts = null;
    }

    /**
     * Has to be paired with requestEnds; doWork calls requestEnds once on each path that follows
     * requestBegins.
     */
    public synchronized void requestBegins() {
	if (pmiServer != null)
	    pmiServer.newRequest();
	requestCount++;
    }

    public synchronized void requestEnds() {
	if (pmiServer != null)
	    pmiServer.requestCompleted();
	requestCount--;
    }

    /**
     * Blocks while OPENING; any state other than ESTABLISHED, such as ABORT or FAILING, counts as
     * closed.
     */
    public boolean isClosed() {
	waitForStateChange(OPENING);
	if (state == ESTABLISHED) {
	    return false;
	}
	return true;
    }

    /**
     * Serves one received message on a worker thread: reads any fragmented header, dispatches
     * requests and locate requests, builds the reply or exception reply and sends it, keeping
     * requestCount balanced on every path.
     */
    public void doWork(RequestHandler rp,
    		IIOPInputStream is) {

        if (ORBRas.isTrcLogging) {
            ORBRas.orbTrcLogger.entry(4100L,
                    this, "doWork:1991", getConnectionString());
        }
	IIOPOutputStream os = null;

	Message msg = (Message) is.getMessage();

	/* Non-fragmented requests are just read off the stream. */
	if (msg.getType() == Message.GIOPFragment ||
	    msg.isFragmentToFollow())
	{
	    // Fragmented messages read their header here; a cancel during that read returns before
	    // requestBegins, so requestCount is untouched.
	    try {
		msg.read(is);

		if (is.isFirstFragment())
		{
		   is.logCommTrace();
		}

	    } catch (CancelRequestException ex) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(4112L,
                        this, "doWork:2013", "REQUEST CANCELLED");
                }

		if (ORBRas.isTrcLogging) {
		    ORBRas.orbTrcLogger.exit(4100L,
			this, "doWork:2020");
		}

		return;
	    }
	}

	requestBegins();
        newConnection = false;

	/* Careful! requests won't be decremented unless this code is changed! */
	if (isClosed()) {
	    requestEnds();

	    if (ORBRas.isTrcLogging) {
		ORBRas.orbTrcLogger.exit(4100L,
		    this, "doWork:2040");
            }

            return; /* We are already closed -- we can't send an error. */
	}

	switch (msg.getType()) {
            case Message.GIOPRequest: {

                ServerRequestImpl requestStream = (ServerRequestImpl) is;
                // Interceptors run before the addressing check and any forwarding.
                requestStream.runInterceptors();

                // A request whose target needs another addressing mode is answered with this
                // connection's addressing disposition instead of being dispatched.
                if (((RequestMessage)msg).needsReAddressing()) {
                    os = (IIOPOutputStream) requestStream.createNeedsAddressingMode(
                            addressingDisposition);
                    break;
                }

                try {
                    if (lsdPlugin != null)  {
                        IOR fwdIOR;
                        // LSDPlugin_02 takes the object key object and other plugins its bytes; a
                        // non-null direct IOR is answered with a LOCATION_FORWARD reply without
                        // dispatching.
                        if (lsdPlugin instanceof LSDPlugin_02) {
                            fwdIOR = ((LSDPlugin_02)lsdPlugin).getDirectIOR(((RequestMessage)msg).getObjectKeyObject(), transportConnection.getRemoteHost(),transportConnection.getRemotePort());
                        } else {
                            fwdIOR = lsdPlugin.getDirectIOR(((RequestMessage)msg).getObjectKeyObject().getBytes(),transportConnection.getRemoteHost(), transportConnection.getRemotePort());
                        }
                        if (fwdIOR != null) {
                            ReplyMessage replyMsg = new ReplyMessage(null, msg.getRequestId(), ReplyMessage.LOCATION_FORWARD, msg.getGIOPMajor(), msg.getGIOPMinor());
                            os = new ServerResponseImpl(requestStream, replyMsg, fwdIOR, true);
                            break;
                        }
                    }
                    os = (IIOPOutputStream) rp.process(requestStream);
                    // One-way requests get no reply: the request is ended and the stream closed
                    // here.
                    if (requestStream.isOneWay()) {
                        requestEnds();
                        try {
                            os.close();
                        } catch (IOException ex) {
                            if (ORBRas.isTrcLogging) {
                                ORBRas.orbTrcLogger.exception(4104L,
                                    this, "doWork:2114", ex);
                            }
                        }

                        if (ORBRas.isTrcLogging) {
                            ORBRas.orbTrcLogger.exit(4100L,
                                this, "doWork:2124");
                        }
                        return;
                    }
                } catch (CancelRequestException ex) {
                    // Send the appropriate error back to client:
                    requestStream.createDummyExceptionResponse(
                        new TRANSIENT("Request Cancelled",
                            1330446339,
                            CompletionStatus.COMPLETED_NO));

                    // The cancel path ends the request and closes any stream, returning without
                    // calling sendReply.
                    requestEnds();
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } catch (IOException ex2) {
                        if (ORBRas.isTrcLogging) {
                            ORBRas.orbTrcLogger.exception(4104L,
                                this, "doWork:2149", ex2);
                        }
                    }

                    if (ORBRas.isTrcLogging) {
                        ORBRas.orbTrcLogger.exit(4100L,
                            this, "doWork:2160", "REQUEST CANCELLED");
                    }
                    return;
                } catch (SystemException ex) {
                    ORBRas.orbTrcLogger.exception(4104L,
                        this, "doWork:2170", ex);

        		/* This wont be one-way as that is specifically checked for higher up  */
        		try {
                            // If even the exception reply cannot be built, the request is ended
                            // and nothing is sent.
                            os = (IIOPOutputStream)
                                requestStream.createSystemExceptionResponse(ex);
                        } catch (Exception ex2) {
                            ORBRas.orbTrcLogger.exception(4104L,
                                this, "doWork:2180", ex2);

                            // Decrement requests:
                            requestEnds();

                            try {
                                if (os != null) {
                                    os.close();
                                }
                            } catch (IOException ex3) {
                                if (ORBRas.isTrcLogging) {
                                    ORBRas.orbTrcLogger.exception(4104L,
                                        this, "doWork:2192", ex3);
                                }
                            }
                            return;
                        }
                    } catch (ThreadDeath t) {
                        // ThreadDeath is rethrown so the thread can stop; any other Throwable
                        // becomes an UNKNOWN reply with COMPLETED_MAYBE.
                        throw t;
                    } catch (Throwable ex) {
                        // Exception can not be propagated to client - just log it
                        ORBRas.orbTrcLogger.trace(4104L,
                            this, "doWork:2208",
                            "Caught an unknown Throwable," +
                                " marshal SystemException back to client", ex);
        		/* This wont be one-way as that is specifically checked for higher up  */
        		try {
                            os = (IIOPOutputStream)
                                requestStream.createSystemExceptionResponse(
                                new UNKNOWN(ex.toString(),
                                    1229127299,
                                    CompletionStatus.COMPLETED_MAYBE));
                        } catch (Exception ex2) {
                            ORBRas.orbTrcLogger.exception(4104L,
                                this, "doWork:2227", ex2);
                            // Decrement requests:
                            requestEnds();

                            try {
                                if (os != null) {
                                    os.close();
                                }
                            } catch (IOException ex3) {
                                if (ORBRas.isTrcLogging) {
                                    ORBRas.orbTrcLogger.exception(4104L,
                                        this, "doWork:2239", ex3);
                                }
                            }
                            return;
                        }
                    }
		break;
	      }

	// A CloseConnection reaching a worker gets no reply; the request count is restored before
	// returning.
	case Message.GIOPCloseConnection:
		requestEnds();
		try {
		    if (os != null) {
			os.close();
		    }
		} catch (IOException ex) {
		    if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exception(4104L,
			    this, "doWork:2268", ex);
		    }
		}

		if (ORBRas.isTrcLogging) {
		    ORBRas.orbTrcLogger.exit(4100L,
			this, "doWork:2278");
		}

		return;
	// The locate reply built by doLocateRequestWork is sent below like a request reply.
	case Message.GIOPLocateRequest:
	        // Handle LocateRequest and collect result:
		os = doLocateRequestWork(rp, is, msg);
		break;
	default: {
		// Unexpected message type -- no reply is sent
		requestEnds();
		try {
		    if (os != null) {
			os.close();
		    }
		} catch (IOException ex) {
		    if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.exception(4104L,
			    this, "doWork:2297", ex);
		    }
		}

		if (ORBRas.isTrcLogging) {
		    ORBRas.orbTrcLogger.exit(4100L,
			this, "doWork:2307");
		}

		return;
        }
	}

        // Operation was successful -- send reply:
	try {
	    // requestEnds runs whether or not the send succeeds, keeping the count balanced, and the
	    // buffer is released in both cases.
	    sendReply(os);
	    // Operation was successful -- decrement requests:
	    requestEnds();
	    os.releaseBuffer();

	} catch (Exception ex) {
	    ORBRas.orbTrcLogger.exception(4104L,
	        this, "doWork:2322", ex);
	    // Operation was successful, but failed on the reply -- decrement requests:
	    requestEnds();
	    os.releaseBuffer();
	    try {
		os.close();
	    } catch (IOException ex2) {
		if (ORBRas.isTrcLogging) {
		    ORBRas.orbTrcLogger.exception(4104L,
		        this, "doWork:2335", ex2);
		}
	    }
	    return;
	}

	try {
	    os.close();
	} catch (IOException ex) {
	    if (ORBRas.isTrcLogging) {
		ORBRas.orbTrcLogger.exception(4104L,
	            this, "doWork:2351", ex);
	    }
	}

	if (ORBRas.isTrcLogging) {
	    ORBRas.orbTrcLogger.exit(4100L,
	        this, "doWork:2361");
	}
    }

    /**
     * Builds the LocateReply for a LocateRequest, choosing its status and writing the matching
     * body; the caller sends it.
     */
    private IIOPOutputStream doLocateRequestWork(
            RequestHandler rp, IIOPInputStream is, Message msg) {

        Object servant = null;
        LocateRequestMessage lreq = (LocateRequestMessage)msg;
        int requestId = msg.getRequestId();
        LocateReplyMessage lrep = null;
        IOR fwdIOR = null;
        SystemException systemException = null;

        // Re-addressing takes precedence; the reply body is this connection's addressing
        // disposition.
        if (lreq.needsReAddressing()) {
            lrep = new LocateReplyMessage(requestId,
                LocateReplyMessage.LOC_NEEDS_ADDRESSING_MODE,
                msg.getGIOPMajor(), msg.getGIOPMinor());
        } else {
            try {
                if (lsdPlugin != null)  {
                    if (lsdPlugin instanceof LSDPlugin_02) {
                        fwdIOR = ((LSDPlugin_02)lsdPlugin).getDirectIOR(lreq.getObjectKeyObject(), transportConnection.getRemoteHost(),transportConnection.getRemotePort());
                    } else {
                        fwdIOR = lsdPlugin.getDirectIOR(lreq.getObjectKeyObject().getBytes(),transportConnection.getRemoteHost(), transportConnection.getRemotePort());
                    }
                }
                // The LSD plugin's direct IOR is preferred; only without one is the request
                // handler asked, and no IOR at all means OBJECT_HERE.
                if (fwdIOR == null) {
                    fwdIOR = rp.locate(lreq.getObjectKeyObject());
                }
                if (fwdIOR == null) {
                    lrep = new LocateReplyMessage(requestId,
                            LocateReplyMessage.OBJECT_HERE,
                            msg.getGIOPMajor(), msg.getGIOPMinor());
                } else {
                    lrep = new LocateReplyMessage(requestId,
                            (fwdIOR != null
                                ? LocateReplyMessage.OBJECT_FORWARD
                                : LocateReplyMessage.OBJECT_HERE),
                            msg.getGIOPMajor(), msg.getGIOPMinor());
                }
            } catch (Exception ex) {
                ORBRas.orbTrcLogger.exception(4104L,
                    this, "doLocateRequestWork:2432", ex);
                // System exceptions become LOC_SYSTEM_EXCEPTION only when the message is not
                // pre-GIOP 1.2; older messages and other exceptions get UNKNOWN_OBJECT.
                if ((ex instanceof SystemException) && !msg.preGIOP12()) {
                    systemException  = (SystemException)ex;
                    lrep = new LocateReplyMessage(requestId,
                        LocateReplyMessage.LOC_SYSTEM_EXCEPTION,
                        msg.getGIOPMajor(), msg.getGIOPMinor());
                } else {
                    lrep = new LocateReplyMessage(requestId,
                        LocateReplyMessage.UNKNOWN_OBJECT,
                        msg.getGIOPMajor(), msg.getGIOPMinor());
                }
            }
        }

        IIOPOutputStream os =
            new IIOPOutputStream(is.getConnection().getORB(),
            is.getConnection(),
            msg.getGIOPMajor(), msg.getGIOPMinor());

        // Write the reply message:
        lrep.write(os);
        os.setMessage(lrep);

	// The body after the header matches the status: system exception, addressing disposition or
	// forward IOR; OBJECT_HERE has no body.
	if (systemException != null) {
            Utility.writeSystemException(systemException, os);
	} else if (lreq.needsReAddressing()) {
            os.write_short(addressingDisposition);
	} else if (fwdIOR != null) {
            fwdIOR.write(os);
	}

        return os;
    }

    /**
     * Reads and routes one incoming message; connection failures fail all pending calls with
     * CONN_ABORT.
     */
    public void doReaderWorkOnce() throws Exception{
	try {
	    IIOPInputStream is = null;

	    // An IOException while framing means the connection is lost: pending calls are failed and
	    // the method returns normally with nothing processed.
	    try {
		is = createInputStream();
	    } catch (IOException ex) {
                if (ORBRas.isTrcLogging) {
                    ORBRas.orbTrcLogger.trace(
                        8208L,
                        this, "doReaderWorkOnce:2506",
                        "IOException ["+ex+"]" + " for " + this);
                }

		/* Connection lost: fail all pending calls. */
		purge_calls(Connection.CONN_ABORT);
	    }

	    if (is != null) {
		processInput(is);
	    }

	} catch (ThreadDeath t) {
	    // Other errors and exceptions also purge with CONN_ABORT and are rethrown; if purging
	    // itself fails, the original is still what is thrown.
	    throw t;
	} catch (Error ex) {
            // Exception can not be propagated to client - just log it
            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.trace(4104L,
                    this, "doReaderWorkOnce:2528",
                    ex.toString(), ex);
            }
	    // clean up all pending fragment requests
	    try {
		purge_calls(Connection.CONN_ABORT);
	    } catch (Throwable t) {
                // Throw original error on to upper layers for clean up
		throw ex; // original
	    }
	    throw ex;					// pass it up to upper layer
	} catch (Exception ex) {

            if (ORBRas.isTrcLogging) {
                ORBRas.orbTrcLogger.exception(4104L,
                    this, "doReaderWorkOnce:2541", ex);
            }
	    // clean up all pending fragment requests
	    try {
		purge_calls(Connection.CONN_ABORT);
	    } catch (Throwable t) {
                // Throw original exception on to upper layers for clean up
		throw ex; // original
	    }
	    throw ex;				// pass it up to upper layer
	}
    }

    /**
     * The state appears as its number, e.g. 2 for ESTABLISHED.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(this.getClass().getName());
        buf.append('@');
        buf.append(Integer.toHexString(this.hashCode()));
        buf.append(" timeStamp=" + timeStamp);
        buf.append(" isServer=" + isServer);
        buf.append(" state=" + state);
        buf.append(" transportConnection=" + transportConnection);

        return buf.toString();
    }

    /**
     * Waits out OPENING, then throws a COMPLETED_NO TRANSIENT for any state other than
     * ESTABLISHED.
     */
    private void checkEstablished() {
        waitForStateChange(OPENING);

        if( state != ESTABLISHED) {
            throw new TRANSIENT("Connection state: " + state,
                    1229124359,
                    CompletionStatus.COMPLETED_NO);
        }
    }

    public TransportConnection getTransportConnection() {
	checkEstablished();
	return transportConnection;
    }

    /**
     * The transport can still be null after checkEstablished if it was removed meanwhile; an empty
     * string is returned then.
     */
    public String getConnectionParameterString() {
        checkEstablished();

      	if (transportConnection != null) {
            return transportConnection.getConnectionParameterString();
      	} else {
            return "";
      	}
    }

    public Object getConnectionData() {
	checkEstablished();

        if (transportConnection != null) {
            return transportConnection.getConnectionData();
        } else {
            return null;
        }
    }

    /**
     * Built once and cached; building calls getConnectionParameterString, which can block while
     * OPENING or throw TRANSIENT.
     */
    private String getConnectionString() {
        if (connectionString == null) {
	    connectionString =
		"P=" + ORB.orbLoadTime + ":" +
		"O=" + orb.thisInstanceNumber + ":" +
		getConnectionParameterString();
        }

        return connectionString;
    }
}
