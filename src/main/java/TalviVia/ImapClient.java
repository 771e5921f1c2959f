/*
 * Drives an IMAP session, using MailClientBase for the connection and for line reading. Each
 * public operation stores its inputs in fields and calls beginAction with a number, and
 * performAction turns that number into one or more tagged commands. performAction checks and sets
 * currentAction under lock, connecting first when needed, and its finally block returns
 * currentAction and fetchPhase to 0. sendCommand reads lines until the tagged completion and
 * routes each untagged line, by currentAction and fetchPhase, to a handler that fills per-message
 * fields, headerList, partList, messageInfos or mailboxInfos and fires MailListener events.
 * readLine joins announced literals into one logical line, except for actions 21 and 22, whose
 * bodies handleFetchLiteral reads itself. Message actions need a prior select or examine, and many
 * also need a nonempty messageSet.
 */
package TalviVia;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Results reach callers in two ways: through getters over fields that the latest response
 * overwrote, and through listener callbacks fired while responses are parsed. The stored lists are
 * capped by the limit settings, but the listener hears about every entry.
 */
public class ImapClient 
extends MailClientBase
{
private String aclUser = "";
private String aclRights = "";
/**
 * Number of the action in progress, 0 when idle. performAction sets it under lock and clears it in
 * its finally block. sendCommand, readLine and the literal handlers branch on it to decide how
 * each response line is treated.
 */
private int currentAction = 0;
/**
 * Stays 0 normally. It is 29 while action 9 fetches each search hit one by one, and 30 while
 * runSort waits for the SORT reply. sendCommand checks the value 30 before it looks at
 * currentAction.
 */
private int fetchPhase = 0;
private String idleCommand = "";
private String mailboxName = "Inbox";
private String flags = "";
private String partEncoding = "";
private String charset = "";
private String contentType = "";
private int messageCount = 0;
private String envelopeDate = "";
private String internalDate = "";
private String messageFlags = "";
private String envelopeFrom = "";
/**
 * -1 stores every header. Otherwise addHeaderLine adds named headers to headerList only while the
 * list is shorter than this value.
 */
private int headerLimit = -1;
private Vector headerList = new Vector();
/**
 * Whether the last named header went into headerList. It persists between addHeaderLine calls so
 * that continuation lines are stored only when their header was.
 */
private boolean headerStored = false;
private String currentUid = "";
private String envelopeInReplyTo = "";
private String envelopeMessageId = "";
private String envelopeReplyTo = "";
private String envelopeSender = "";
private String messageSet = "";
private String gmailMessageId = "";
private String gmailThreadId = "";
private String gmailLabels = "";
/**
 * messageSize is reset to 0 for each FETCH response. messageSizeLong is overwritten only when a
 * size is actually parsed, and it can also be stored through the MessageSizeLong setting.
 */
private long messageSize = 0;
private long messageSizeLong = 0;
private String envelopeSubject = "";
/**
 * Collects fetched text when there is no output target. parseFetchResponse and handleFetchLiteral
 * replace it with a new builder instead of clearing it.
 */
private ByteBuilder messageBuffer = new ByteBuilder();
/**
 * Charset that getMessageBody decodes with. It is chosen at the end of handleFetchLiteral and
 * reset to empty when the buffer is loaded from text, or from bytes with reencode set.
 */
private String partCharset = "";
private String newMailboxName = "";
private String partId = "";
private String password = "";
private int recentCount = 0;
private String partHeaders = "";
private String searchCriteria = "";
private String sortCriteria = "";
/**
 * Item list used by action 19. handleFetchResponse compares it with each reply: the default
 * contains BODY (inside BODYSTRUCTURE), so any reply line lacking BODY is skipped.
 */
private String fetchOption = "(FLAGS INTERNALDATE RFC822.SIZE ENVELOPE BODYSTRUCTURE)";
private boolean idleEnabled = false;
private boolean uidMode = false;
private boolean peekMode = false;
private String userName = "";
/**
 * Last untagged line taken as the SEARCH or SORT result. It is null until the first search, and
 * action 9 and runSort set it to empty before sending, so searchSimple does not meet null after a
 * completed search.
 */
private String searchResponse = null;
private boolean mailboxSelected = false;
private boolean overwriteFile = false;
/**
 * 1-based, inclusive byte range used by actions 21 and 22. When both are 0, the whole text or part
 * is fetched.
 */
private long partStart = 0;
private long partEnd = 0;
private boolean ignoreEmptyHeaders = false;
private boolean mimeHeaderMode = false;
private boolean autoDecodeHeaders = true;
private boolean alwaysReturnUids = false;
private String uidValidity = "";
/**
 * Inverse of the FetchAfterSearch setting. When true, action 9 reports the ids the server returned
 * without fetching any message data.
 */
private boolean searchInProgress = false;
private String authzIdentity = "";
private boolean ignoredFlag = false;
private String contentTransferEncoding = "";
private String partCharsetDetected = "";

/**
 * Incremented before each command. Its text is the tag that sendCommand and sendAuthLine look for
 * at the start of the completion line.
 */
private int commandTag = 0;
private MailListener listener = null;
/**
 * For all three limits, -1 stores every entry, 0 stores none and n stores the first n. The
 * matching fire method tells the listener about every entry either way.
 */
private int messagePartLimit = -1;
private int messageInfoLimit = -1;
private int mailboxLimit = -1;

private Vector addressList = new Vector();
private Vector partList = new Vector();
private Vector messageInfos = new Vector();
private Vector mailboxInfos = new Vector();
private boolean utf7Names = true;
/**
 * One codec instance serves both decodeData and the mailbox name conversion. The constructor makes
 * it lenient.
 */
private TransferCodec codec = new TransferCodec(null, new Object());
private String appendDateTime = "";
private boolean useAttachmentName = true;
/**
 * When storeCommand is nonempty, buildStoreArgument sends it with storeFlags in place of FLAGS
 * with messageFlags.
 */
protected String storeCommand = "";
protected String storeFlags = "";

/**
 * When set and an output target exists, fetchText and fetchPart write the headers to the target
 * before the body.
 */
private boolean includeHeaders = false;

/**
 * The parent becomes the listener only when it implements MailListener. Otherwise events are
 * dropped until setParent supplies one.
 */
public ImapClient(Object oParent, Object oSynch) {
    super(oParent, oSynch);
    if (oParent instanceof MailListener) {
        listener = (MailListener)oParent;
        }
    // IMAP lines end in CRLF. readLine switches the terminator off only while it reads literal
    // bytes by count.
    setLineTerminator(CRLF);
    codec.setLenient(true);
    try {
        setBufferSize(256*1024);
        setPort(143);
        }
    catch (MailException e) {
        // Defaults only; a failure here is ignored.
        }
    // defaultPort is set to 143 even if setPort(143) throws.
    defaultPort = 143;
    }

@Override
public void setParent(Object listener) {
    // A parent that is not a listener leaves the previous listener in place, because the field
    // changes only when the instanceof test succeeds.
    if (listener instanceof MailListener) {
        this.listener = (MailListener)listener;
        }
    super.setParent(listener);
    }

@Override
public void setAuthMechanism(int authMech) throws MailException {
    // Value 6 is rejected here with error 702 before the base class sees it, also when it arrives
    // through the AuthMechanism setting.
    if (authMech == 6) {
        throw new MailException(702, "This functionality is not available in the Java edition.");
    }
    super.setAuthMechanism(authMech);
    }

@Override
public void setEncodingMethod(int encodingMethod) {
    super.setEncodingMethod(encodingMethod);
    // Only 0 and 1 change the charset in the static MailCharset: 0 clears it and 1 selects
    // ISO-2022-JP. Other values go only to the base class.
    if (encodingMethod == 0) {
        MailCharset.setCharset(null);
        }
    else if (encodingMethod == 1) {
        MailCharset.setCharset("ISO-2022-JP");
        }
    }

@Override
protected String configure(Setting settings) throws MailException {
    // Each named setting has two branches. When settings.b() holds, the current value is returned
    // as text; otherwise a new value from the setting is stored and the method returns an empty
    // string. Names not matched here go to the base class.
    if (settings.a( "AlwaysReturnUIDs")) {
        if (settings.b()) {
            return "" + alwaysReturnUids;
            }
        else {
            alwaysReturnUids = settings.f();
            }
        }
    else if (settings.a( "PrivateSimpleSearch")) {
        // Only the reading branch does anything here: it runs a search and returns the ids from
        // the reply. The storing branch leaves state unchanged.
        if (settings.b()) {
            return searchSimple();
            }
        }
    else if (settings.a( "FetchOption")) {
        if (settings.b()) {
            return fetchOption;
            }
        else {
            fetchOption = settings.d();
            }
        }
    else if (settings.a( "EnableIMAPIDLE")) {
        if (settings.b()) {
            return "" + idleEnabled;
            }
        else {
            idleEnabled = settings.f();
            }
        }
    else if (settings.a( "MessagePartLimit")) {
        if (settings.b()) {
            return "" + messagePartLimit;
            }
        else {
            messagePartLimit = settings.g();
            }
        }
    else if (settings.a( "MessageInfoLimit")) {
        if (settings.b()) {
            return "" + messageInfoLimit;
            }
        else {
            messageInfoLimit = settings.g();
            }
        }
    else if (settings.a( "MailboxLimit")) {
        if (settings.b()) {
            return "" + mailboxLimit;
            }
        else {
            mailboxLimit = settings.g();
            }
        }
    else if (settings.a( "HeaderLimit")) {
        if (settings.b()) {
            return "" + headerLimit;
            }
        else {
            headerLimit = settings.g();
            }
        }
    else if (settings.a( "IgnoreEmptyHeaderFields")) {
        if (settings.b()) {
            return "" + ignoreEmptyHeaders;
            }
        else {
            ignoreEmptyHeaders = settings.f();
            }
        }
    else if (settings.a("AuthorizationIdentity")) {
        if (settings.b()) {
            return "" + authzIdentity;
            }
        else {
            authzIdentity = settings.d();
            }
        }
    else if (settings.a("AutoDecodeHeaders")) {
        if (settings.b()) {
            return "" + isAutoDecodeHeaders();
            }
        else {
            setAutoDecodeHeaders(settings.f());
            }
        }
    else if (settings.a("FetchAfterSearch")) {
        // The value is kept inverted in searchInProgress. Reading true means hits are fetched
        // after a search, and storing false makes action 9 report bare ids.
        if (settings.b()) {
            return "" + !searchInProgress;
            }
        else {
            searchInProgress = !settings.f();
            }
        }
    else if (settings.a("MessageSizeLong")) {
        if (settings.b()) {
            return "" + messageSizeLong;
            }
        else {
            messageSizeLong = settings.h();
            }
        }
    else if (settings.a("FetchMessageMIMEPartHeaders")) {
        // Reading returns empty. Storing runs action 51 for the given part id and returns the
        // trimmed MIME headers it left in partHeaders.
        if (settings.b()) {
            return "";
            }
        else {
            fetchPartHeaders(settings.e());
            return partHeaders;
            }
        }
    else if (settings.a("UTF7MailboxNames")) {
        if (settings.b()) {
            return "" + utf7Names;
            }
        else {
            utf7Names = settings.f();
            }
        }
    else if (settings.a("AppendToMailboxDateTime")) {
        if (settings.b()) {
            return appendDateTime;
            }
        else {
            appendDateTime = settings.d();
            }
        }
    else if (settings.a("UseAttachmentNameParam")) {
        if (settings.b()) {
            return "" + useAttachmentName;
            }
        else {
            useAttachmentName = settings.f();
            }
        }
    else if (settings.a("AuthMechanism")) {
        if (settings.b()) {
            return "" + getAuthMechanism();
            }
        else {
            setAuthMechanism(settings.g());
            }
        }
    else if (settings.a("IncludeHeaders")) {
        if (settings.b()) {
            return "" + includeHeaders;
            }
        else {
            includeHeaders = settings.f();
            }
        }
    else {
        return super.configure(settings);
        }
    return "";
    }

/**
 * Action 10 builds the APPEND literal from headerList and the message body, so both must be set
 * before this call.
 */
public void appendMessage() throws MailException {
    beginAction(10);
    }

public void checkMailbox() throws MailException {
    beginAction(12);
    }

public void closeMailbox() throws MailException {
    beginAction(14);
    }

public void connect() throws MailException {
    beginAction(2);
    }

public void copyMessages() throws MailException {
    beginAction(11);
    }

public void createMailbox() throws MailException {
    beginAction(6);
    }

public void deleteMailbox() throws MailException {
    beginAction(7);
    }

public void deleteMessages() throws MailException {
    beginAction(27);
    }

/**
 * aclUser is kept for action 32 and reused by setAcl, so the field always holds the last user
 * given to either method.
 */
public void deleteAcl(String user) throws MailException {
    this.aclUser = user;
    beginAction(32);
    }

public void getAcl() throws MailException {
    beginAction(31);
    }

public void setAcl(String user, String rights) throws MailException {
    this.aclUser = user;
    this.aclRights = rights;
    beginAction(33);
    }

/**
 * Runs a search that reports bare ids, then drops the first two words of the reply, so "* SEARCH 4
 * 7 9" gives "4 7 9". A reply with fewer than two spaces gives empty. The finally block restores
 * searchInProgress even when the search throws.
 */
private String searchSimple() throws MailException {
    boolean fetchAfterSearchOff = searchInProgress;
    searchInProgress = true;
    try {
        search(searchCriteria);
        int iPos1 = searchResponse.indexOf(" ");
        if (iPos1 == -1) {
            return "";
            }
        int iPos2 = searchResponse.indexOf(" ", iPos1 + 1);
        if (iPos2 == -1) {
            return "";
            }
        return searchResponse.substring(iPos2 + 1);
        }
    finally {
        searchInProgress = fetchAfterSearchOff;
        }
    }

@Override
public void disconnect() throws MailException {
    beginAction(3);
    }

public void examine() throws MailException {
    beginAction(5);
    }

public void expunge() throws MailException {
    beginAction(13);
    }

public void fetchHeaders() throws MailException {
    beginAction(20);
    }

public void fetchFlags() throws MailException {
    charset = "";
    partCharsetDetected = "";
    beginAction(19);
    }

/**
 * Streams one body part to the output target or into messageBuffer.
 */
public void fetchPart(String partId) throws MailException {
    // With localFile nonempty and naming an existing file, error 318 is thrown before anything is sent
    // unless overwriteFile is true.
    if (!overwriteFile && localFile.length() > 0) {
        if (new File(localFile).exists()) {
            throw new MailException(318, "LocalFile already exists and Overwrite is False.");
            }
        }
    setPartId(partId);
    // In MIME header mode, action 50 runs first, so contentTransferEncoding and
    // partCharsetDetected hold this part's values by the time handleLiteralPart decodes the body.
    if (mimeHeaderMode) {
        contentTransferEncoding = "";
        partCharsetDetected = "";
        beginAction(50);
        }
    try {
        // The part headers come through action 51, with the id passed directly, and
        // processHeaderText writes them out before action 22 sends the body. A failure to open the
        // file is reported and stored, but the fetch goes on.
        if (hasOutput() && includeHeaders) {
            try {
                if (localFile.length() != 0) {
                    openLocalFile(0L);
                    }
                }
            catch (MailException e) {
                reportError(e);
                storeError(e);
                }
            performAction(51, partId);
            }
        beginAction(22);
        }
    finally {
        // endOutput runs even when an action throws, so the target is released on every path.
        endOutput();
        }
    }

/**
 * Works like fetchPart for the whole message text. When includeHeaders is set, action 20 writes
 * the header first, then action 21 fetches the body.
 */
public void fetchText() throws MailException {
    if (!overwriteFile && localFile.length() > 0) {
        if (new File(localFile).exists()) {
            throw new MailException(318, "LocalFile already exists and Overwrite is False.");
            }
        }
    try {
        if (hasOutput() && includeHeaders) {
            // Send the message headers first.
            try {
                if (localFile.length() != 0) {
                    openLocalFile(0L);
                    }
                }
            catch (MailException e) {
                reportError(e);
                storeError(e);
                }
            beginAction(20);
            }
        beginAction(21);
        }
    finally {
        endOutput();
        }
    }

public void listMailboxes() throws MailException {
    beginAction(15);
    }

public void listSubscribed() throws MailException {
    beginAction(16);
    }

/**
 * Static conversion of a name, independent of the utf7Names setting that encodeMailbox follows.
 */
public String encodeMailboxName(String name) throws MailException {
    return MailboxNameEncoder.encode(name);
    }

/**
 * Action 26 copies the messages, then marks the originals \Deleted. They remain in the mailbox
 * until an expunge.
 */
public void moveMessages() throws MailException {
    beginAction(26);
    }

public void noop() throws MailException {
    beginAction(1);
    }

/**
 * mailboxName stays the old name. Action 8 sends both names through encodeMailbox.
 */
public void renameMailbox(String newName) throws MailException {
    newMailboxName = newName;
    beginAction(8);
    }

public void setFlags() throws MailException {
    beginAction(23);
    }

/**
 * null becomes empty. With no sort criteria, an empty string goes out as a quoted empty argument,
 * because sendCommand replaces empty arguments with a quoted empty string.
 */
public void search(String search) throws MailException {
    searchCriteria = (search == null ? "" : search);
    beginAction(9);
    }

public void select() throws MailException {
    beginAction(4);
    }

/**
 * Overwrites messageFlags, which is also the flag list for APPEND and setFlags. Action 24 sends it
 * as +FLAGS.
 */
public void addFlags(String flags) throws MailException {
    this.messageFlags = flags;
    beginAction(24);
    }

public void subscribe() throws MailException {
    beginAction(17);
    }

/**
 * Uses the current messageFlags with -FLAGS, so call setMessageFlags first.
 */
public void removeFlags() throws MailException {
    beginAction(25);
    }

public void unsubscribe() throws MailException {
    beginAction(18);
    }

/**
 * Once a stream is set, localFile is cleared, so the fetch methods skip the existing-file check
 * and openLocalFile.
 */
public void writeMessageTo(OutputStream outputStream) throws MailException {
    setOutputStream(outputStream);
    if (this.outputStream != null) {
        localFile = "";
        }
   }

/**
 * Bypasses beginAction and passes the id as the action parameter, so the partId field is left
 * unchanged.
 */
public void fetchPartHeaders(String partId) throws MailException {
    performAction(51, partId);
    }

public boolean isPeek() {
    return peekMode;
    }

public void setPeek(boolean peek) throws MailException {
    this.peekMode = peek;
    }

public void setPartStart(long partStart) throws MailException {
    this.partStart = partStart;
    }

public long getPartStart() {
    return this.partStart;
    }

public void setPartEnd(long partEnd) throws MailException {
    this.partEnd = partEnd;
    }

public long getPartEnd() {
    return this.partEnd;
    }

/**
 * Only "IDLE", with the EnableIMAPIDLE setting on, becomes action 52, which runs without a timeout
 * until a later call sends DONE. Any other text, null included, is sent as is by action 28, which
 * waits for the tagged completion.
 */
public void idle(String idleCommand) throws MailException {
    this.idleCommand = idleCommand == null ? "" : idleCommand;
    if (idleEnabled && this.idleCommand.equalsIgnoreCase("IDLE")) {
        beginAction(52);
        }
    else {
        beginAction(28);
        }
    }

public String getMailboxName() {
    return mailboxName;
    }

public void setMailboxName(String name) throws MailException {
    this.mailboxName = (name == null ? "" : name);
    }

public String getFlags() {
    return flags;
    }

/**
 * Returns the live list. parseFetchResponse assigns a new Vector for each response, so a reference
 * taken earlier keeps the earlier addresses.
 */
public Vector getAddressList() {
    return addressList;
    }

public Vector getMessageInfos() {
    return messageInfos;
    }

public int getMessageInfoCount() {
    return messageInfos.size();
    }

public Vector getPartList() {
    return partList;
    }

public int getPartCount() {
    return partList.size();
    }

public Vector getMailboxInfos() {
    return mailboxInfos;
    }

public int getMailboxInfoCount() {
    return mailboxInfos.size();
    }

public int getMailPort() {
    return getPort();
    }

public void setMailPort(int port) throws MailException {
    setPort(port);
    }

public String getHostName() {
    return getHost();
    }

public void setServerAddress(String address) throws MailException {
    setHost(address);
    }

public String getPartEncoding() {
    return partEncoding;
    }

public String getContentType() {
    return contentType;
    }

public int getMessageCount() {
    return messageCount;
    }

public String getEnvelopeDate() {
    return envelopeDate;
    }

public String getInternalDate() {
    return internalDate;
    }

public String getMessageFlags() {
    return messageFlags;
    }

public void setMessageFlags(String messageFlags) throws MailException {
    this.messageFlags = (messageFlags == null ? "" : messageFlags );
    }

public String getEnvelopeFrom() {
    return envelopeFrom;
    }

/**
 * Live list, cleared by each header or fetch response. Action 10 also reads it to build the APPEND
 * text.
 */
public Vector getHeaders() {
    return headerList;
    }

/**
 * Headers are joined unfolded, one "Name: value" line each with CRLF.
 */
public String getHeaderText() {
    return getHeadersAsString(false);
    }

/**
 * The line goes straight into headerList, outside headerLimit and without firing fireHeader.
 */
public void addHeader(String headerLine) {
    HeaderBlock.addLine(headerList, headerLine);
    }

public String getCurrentUid() {
    return currentUid;
    }

public String getEnvelopeInReplyTo() {
    return envelopeInReplyTo;
    }

public String getEnvelopeMessageId() {
    return envelopeMessageId;
    }

public String getEnvelopeReplyTo() {
    return envelopeReplyTo;
    }

public String getEnvelopeSender() {
    return envelopeSender;
    }

public String getMessageSet() {
    return messageSet;
    }

public void setMessageSet(String messageSet) throws MailException {
    this.messageSet = (messageSet == null ? "" : messageSet);
    }

public long getMessageSize() {
    return messageSize;
    }

public String getEnvelopeSubject() {
    return envelopeSubject;
    }

/**
 * Decodes with partCharset when a fetch chose one. Otherwise MailCharset's current charset decodes
 * the bytes.
 */
public String getMessageBody() {
    if (partCharset.length() > 0) {
        return MailText.decode(messageBuffer.toByteArray(), partCharset);
        }
    return MailCharset.decode(messageBuffer.toByteArray());
    }

/**
 * partCharset is cleared so that getMessageBody decodes with MailCharset, the same charset that
 * encoded the text.
 */
public void setMessageBodyText(String messageText) throws MailException {
    messageText = (messageText == null ? "" : messageText);
    messageBuffer.set(MailCharset.encode(messageText));
    partCharset = "";
    }

public void setMimeHeaderMode(boolean mimeHeaderMode) {
    this.mimeHeaderMode = mimeHeaderMode;
   }
   
public boolean isMimeHeaderMode() {
   return mimeHeaderMode;
   }

public void setAutoDecodeHeaders(boolean autoDecodeHeaders) {
   this.autoDecodeHeaders = autoDecodeHeaders;
   }
   
public boolean isAutoDecodeHeaders() {
   return autoDecodeHeaders;
   }

public boolean isOverwriteFile() {
   return overwriteFile;
   }

public void setOverwriteFile(boolean overwriteFile) {
   this.overwriteFile = overwriteFile;
   }

public void setPartId(String partId) throws MailException {
    this.partId = (partId == null ? "" : partId);
    }

public String getPassword() {
    return password;
    }

public void setPassword(String password) throws MailException {
    this.password = (password == null ? "" : password);
    }

public int getRecentCount() {
    return recentCount;
    }

public String getSortCriteria() {
    return sortCriteria;
    }

/**
 * Strips outer parentheses repeatedly, with or without a closing one. "((DATE))" becomes "(DATE)"
 * and then "DATE", and "(DATE" becomes "DATE". runSort adds one pair back when it builds the
 * command.
 */
public void setSortCriteria(String sortCriteria) throws MailException {
    sortCriteria = (sortCriteria == null ? "" : sortCriteria);
    // Strip enclosing parentheses.
    while (sortCriteria.startsWith("(")) {
        int length = sortCriteria.length();
        if (sortCriteria.charAt(length - 1) == ')') {
            length--;
            }
        sortCriteria = sortCriteria.substring(1, length);
        }
    this.sortCriteria = sortCriteria;
    }

public boolean isUidMode() {
    return uidMode;
    }

public String getUidValidity() {
    return uidValidity;
    }

public void setUidMode(boolean uidMode) throws MailException {
    this.uidMode = uidMode;
    }

public String getUserName() {
    return userName;
    }

public void setUserName(String username) throws MailException {
    this.userName = (username == null ? "" : username);
    }

/**
 * Received bytes become text through MailCharset.receivedText rather than a fixed charset.
 */
@Override
protected String toText(byte[] data, int offset, int length) {
    return MailCharset.receivedText(data, offset, length);
    }
    
@Override
protected int B_() {
    return 0;
    }

/**
 * Applied only to SEARCH criteria, not to SORT. It returns the criteria unchanged unless a
 * subclass overrides it.
 */
protected String formatSearchCriteria(String searchCriteria) {
    return searchCriteria;
    }

/**
 * Actions 21 and 22 take plain lines so that handleFetchLiteral can count literal bytes and stream
 * them itself. All other actions get each literal joined into one string here.
 */
@Override
void readLine() throws MailException {
    if (currentAction == 21
    || currentAction == 22
    ) {
        super.readLine();
        return;
        }
    // Collect the response line together with any literals it announces.
    StringBuffer sLiteral = new StringBuffer();
    // Repeats while each collected line ends in a literal announcement. The announced bytes and
    // the line after them are appended to sLiteral, which replaces lastLine at the end, so callers see
    // one logical response.
    while (true) {
        super.readLine();
        sLiteral.append(lastLine);
        // Example: "* 1 FETCH (BODY[HEADER] {120}" gives p = 120. CRLF and the next 120 bytes are
        // appended, and the loop then reads the line after the literal, such as ")", and appends
        // it too.
        if (lastLine.endsWith("}")) {
            int i = lastLine.lastIndexOf("{") + 1;
            int p = Integer.parseInt(lastLine.substring(i, lastLine.length() - 1));
            sLiteral.append("\r\n");
            progress[1].expected = p;
            if (p > 0) {
                // Action 19 keeps flag and envelope fetches quiet: there are no startTransfer(1)/endTransfer(1) listener
                // calls and no transfer events.
                if (currentAction != 19) {
                    startTransfer(1);
                    }
                // With no line terminator the bytes are taken by count, so CRLFs inside the
                // literal do not split it. CRLF is restored once p bytes have arrived.
                setLineTerminator(NO_BYTES);
                synchronized (lock) {
                    int received = 0;
                    while (received < p) {
                        int iRemain = p - received;
                        // receiveLimit is set to the bytes still owed on each pass and back to 0
                        // afterwards. The read therefore stops at the literal's end, and any later
                        // bytes stay pending for the next line.
                        receiveLimit.set(iRemain);
                        setRaw(true);
                        receiveIfEmpty();
                        if ((pending.size()) > 0) {
                            int bytesRead = Math.min(iRemain, pending.size());
                            received += bytesRead;
                            String sInput = pending.text(0, bytesRead);
                            pending.remove(0, bytesRead);
                            if (currentAction != 19) {
                                fireTransfer(1, received, sInput);
                                }
                            sLiteral.append(sInput);
                            }
                        }
                    setRaw(false);
                    }
                if (currentAction != 19) {
                    endTransfer(1);
                    }
                receiveLimit.set(0);
                setLineTerminator(CRLF);
                }
            }
        else {
            break;
            }
        }
    lastLine = sLiteral.toString();
    }
    
/**
 * Integer.parseInt throws NumberFormatException on null or non-numeric text, which becomes 0. So
 * "12" gives 12, while "abc" and null give 0.
 */
static int parseIntOrZero(String s) {
    try {
        return Integer.parseInt(s);
        }
    catch (Exception e) {
        }
    return 0;
    }

static long parseLongOrZero(String s) {
    try {
        return Long.parseLong(s);
        }
    catch (Exception e) {
        }
    return 0L;
    }
    
/**
 * sDecodedName and sValue are taken as alternating pairs. The first pair whose name matches sName,
 * ignoring case, returns its value decoded. A name left without a value ends the search, and no
 * match gives "".
 */
private String findParamValue(String sExtensions, String sName) {
    ImapTokenizer sValues = new ImapTokenizer(sExtensions, true);
    String sValue;
    while (sValues.c()) {
        String sDecodedName = sValues.a();
        if (sValues.c()) {
            sValue = sValues.a();
            if (sDecodedName.equalsIgnoreCase(sName)) {
                return decodeHeaderValue(sValue);
                }
            }
        else {
            break;
            }
        }
     return "";
    }

/**
 * sToken ends as the first value taken that does not start with "(", or as the last value taken
 * when none qualifies. That value, passed through appendValue, is the multipart subtype.
 */
private String extractMultipartSubtype(String s) {
    String sToken = null;
    StringBuffer sb = new StringBuffer();
    ImapTokenizer sp = new ImapTokenizer(s, true);
    while (sp.c() && (sToken == null ||sToken.startsWith("("))) {
        sToken = sp.a(false);
        }
    if (sToken != null) {
        ImapTokenizer.appendValue(sToken, 0, sb);
        }
    return sb.toString();
    }

/**
 * "* FLAGS (...)" sets flags, "* 12 EXISTS" sets messageCount to 12, and "* 1 RECENT" sets
 * recentCount. "* OK [UIDVALIDITY 42] ..." stores the trimmed text between the word and "]", here
 * "42"; a line without the word or without "]" changes nothing.
 */
private void handleUntaggedStatus() {
    ImapTokenizer sp = new ImapTokenizer(lastLine);
    sp.a();
    String sBit = sp.a();
    String sValue = sp.a();
    if (sBit.equalsIgnoreCase("FLAGS")) {
        flags = sValue;
    }
    else if (sValue.equalsIgnoreCase("EXISTS")) {
        messageCount = parseIntOrZero(sBit);
        }
    else if (sValue.equalsIgnoreCase("RECENT")) {
        recentCount = parseIntOrZero(sBit);
        }
    else if (sBit.equalsIgnoreCase("OK")) {
        final String sUidValidity = "uidvalidity";
        int iPos1 = lastLine.toLowerCase().indexOf(sUidValidity);
        if (iPos1 == -1) {
            return;
            }
        int iPos2 = iPos1 + sUidValidity.length();
        int iPos3 = lastLine.indexOf("]", iPos2);
        if (iPos3 == -1) {
            return;
            }
        uidValidity = lastLine.substring(iPos2, iPos3).trim();
        }
    }
    
/**
 * Count and expunge updates are skipped first, so only LIST or LSUB lines reach fireMailboxList
 * with their flags, delimiter and decoded name.
 */
private void handleMailboxUpdate() {
    if (isUntaggedUpdate()) {
        return;
        }
    //  * LIST () "." INBOX
    ImapTokenizer sp = new ImapTokenizer(lastLine);
    sp.a();
    sp.a();
    String sFlags = sp.a();
    String sHierarchyDelimiter = sp.a();
    fireMailboxList(decodeMailbox(sp.a()), sHierarchyDelimiter, sFlags);
    }

/**
 * The personal name is decoded. The second value is passed over, and the third and fourth are
 * joined with "@", so ("P" NIL "m" "h") gives personal name P and address m@h.
 */
private MailAddress parseAddress(String addressString) {
    ImapTokenizer sp = new ImapTokenizer(addressString, true);
    StringBuffer sb = new StringBuffer();
    String sPersonal = decodeHeaderValue(sp.a());
    sp.a();
    String sAddress = sp.a() + "@" + sp.a();
    return new MailAddress(sPersonal, sAddress, "", 0);
    }

/**
 * Empty text, NIL and "()" give "". Otherwise each address is formatted and joined with ", " until
 * an empty value ends the list.
 */
private String parseAddressList(String addressList) {
    addressList = nullToEmpty(addressList);
    if (addressList.length() <= 0 || addressList.equals("()")) {
        return "";
        }
    else {
        ImapTokenizer sp = new ImapTokenizer(addressList, true);
        String address = sp.a(false);
        StringBuffer sb = new StringBuffer(parseAddress(address).format());
        while ((address = sp.a(false)).length() > 0) {
            sb.append(", ").append(parseAddress(address).format());
            }
        return sb.toString();
        }
    }

/**
 * Same walk as parseAddressList, but the MailAddress objects are kept for parseEnvelope to tag.
 */
private Vector parseAddressVector(String addressList) {
    Vector vList = new Vector();
    addressList = nullToEmpty(addressList);
    if (addressList.length() <= 0 || addressList.equals("()")) {
        return vList;
        }
    else {
        ImapTokenizer sp = new ImapTokenizer(addressList, true);
        String address = sp.a(false);
        vList.addElement(parseAddress(address));
        while ((address = sp.a(false)).length() > 0) {
            vList.addElement(parseAddress(address));
            }
       return vList;
       }
    }

/**
 * Fills the envelope fields, which parseFetchResponse has just reset.
 */
private void parseEnvelope(String s) {
    // Date, subject, from, sender, reply-to, to, cc, bcc, in-reply-to and message-id.
    ImapTokenizer sp = new ImapTokenizer(s, true);
    envelopeDate = nullToEmpty(sp.a());
    envelopeSubject = decodeHeaderValue(sp.a());
    envelopeFrom = parseAddressList(sp.a(false));
    envelopeSender = parseAddressList(sp.a(false));
    envelopeReplyTo = parseAddressList(sp.a(false));
    // Each address from the next three fields is passed 0, 1 and 2 respectively through address.a
    // before it is appended to addressList, so addresses from all three fields share one list.
    Vector vList = parseAddressVector(sp.a(false));
    for (int i = 0; i < vList.size(); i++) {
        MailAddress address = (MailAddress)vList.elementAt(i);
        address.a(0);
        addressList.add(address);
        }
    vList = parseAddressVector(sp.a(false));
    for (int i = 0; i < vList.size(); i++) {
        MailAddress address = (MailAddress)vList.elementAt(i);
        address.a(1);
        addressList.add(address);
        }
    vList = parseAddressVector(sp.a(false));
    for (int i = 0; i < vList.size(); i++) {
        MailAddress address = (MailAddress)vList.elementAt(i);
        address.a(2);
        addressList.add(address);
        }
    envelopeInReplyTo = nullToEmpty(sp.a());
    envelopeMessageId = nullToEmpty(sp.a());
    }
    
/**
 * Passing an empty aLine limits the match to EXISTS, RECENT and EXPUNGE lines. The handlers call
 * it first so that those lines only update the counts.
 */
private boolean isUntaggedUpdate() {
    return isUpdateResponse("");
    }

/**
 * As a side effect, EXISTS and RECENT lines update messageCount and recentCount. A line also
 * counts as an update when aLine contains sValue: action 9 passes "FETCH", so a "* 3 FETCH (...)"
 * line is not taken as the search result.
 */
private boolean isUpdateResponse(String aLine) {
    ImapTokenizer sp = new ImapTokenizer(lastLine);
    sp.a();
    String sBit = sp.a();
    String sValue = sp.a();
    if (sValue.equalsIgnoreCase("EXISTS")) {
       messageCount = parseIntOrZero(sBit);
       return true;
        }
    else if (sValue.equalsIgnoreCase("RECENT")) {
       recentCount = parseIntOrZero(sBit);
       return true;
        }
    if (sValue.equalsIgnoreCase("EXPUNGE")) {
        return true;
        }    
    if (!MailText.isEmpty(aLine)) {
        if (aLine.indexOf(sValue) >= 0) {
            return true;
            }
        }
    return false;
    }

/**
 * partList is cleared before parsing, so it describes only the latest message. A multipart body
 * sets contentType to "multipart/" plus its subtype and numbers the top-level parts 1, 2, 3
 * through parseBodyPart.
 */
private void parseBodyStructure(String s) {
    ImapTokenizer sp = new ImapTokenizer(s, true);
    partList.clear();
    String sType = sp.a(false);
    if (sType.startsWith("(")) {
        // Is a multipart message.
        // A multipart body must be in parentheses.
        String subtype = extractMultipartSubtype(s);
        contentType = "multipart/" + subtype;
        int count = 1;
        while ((sType.startsWith("("))) {
            String part = "" + ( count++);
            parseBodyPart(sType, part, subtype);
            sType = sp.a(false);
            }
        }
    else {
        // Read body content type.
        contentType = sType + "/" + sp.a();
        String sParams = sp.a();
        charset = findParamValue(sParams, "CHARSET");
        sp.a();   // ignore body id
        sp.a();   // ignore body description
        partEncoding = sp.a();   // get body encoding
        // For a single-part message, the body size from the structure becomes the message size,
        // replacing any RFC822.SIZE value read earlier in the same response.
        messageSizeLong = messageSize = parseLongOrZero(sp.a());   // get message size
        }
    }

/**
 * Parts are numbered the way IMAP section ids are: a multipart at "2" gives children "2.1" and
 * "2.2", and an empty prefix gives plain "1", "2". Each leaf part is reported once through
 * fireMessagePart.
 */
private void parseBodyPart(String bodyString, String part, String multipartSubType) {
    ImapTokenizer sp = new ImapTokenizer(bodyString, true);
    String sType = sp.a(false);
    if (sType.startsWith("(")) {
        // Is a multipart message.
        // A multipart body must be in parentheses.
        String subtype = extractMultipartSubtype(bodyString);
        int count = 1;
        while ((sType.startsWith("("))) {
            String prefix = part.length() == 0 ? "" : part + ".";
            String bodyPart = "" + prefix + (count++); 
            parseBodyPart(sType, bodyPart, subtype);
        	sType = sp.a(false);
        	}
        }
    else {
        // body-type-1part
        String subtype = sp.a();
        String contentType = sType.toLowerCase() + '/' + subtype.toLowerCase();
        String quotedParms = sp.a();
        String ids = nullToEmpty(sp.a());
        sp.a();    // ignore body description
        String encoding = sp.a();   // get body encoding. Eg Base64
        long size = parseLongOrZero(sp.a());
        String disposition = "";

        // A message/rfc822 part is reported first, then its embedded structure is parsed under the
        // same number, so its own parts appear after it in partList.
        if (contentType.equalsIgnoreCase("message/rfc822")) {
            sp.a();   // envelope
            String sBodyStructure = sp.a(false);
            sp.a();   // body lines
            if (sp.c()) {
                sp.a();   // MD5
                }
            if (sp.c()) {
                disposition = nullToEmpty(sp.a());
                }
            fireMessagePart(part, size, contentType, "", encoding, quotedParms, multipartSubType, ids, disposition);

            if (sBodyStructure.length() == 0) {
                 return;
                }
            String subPart = part;
            // An embedded single-part body gets ".1" appended, so part "3" holding a plain message
            // yields "3.1". An embedded multipart keeps "3", and its children become "3.1", "3.2".
            if (sBodyStructure.length() > 1 && ("(".charAt(0) != sBodyStructure.charAt(1))) {
                subPart += ".1";   
                }
            parseBodyPart(sBodyStructure, subPart, "");
            }
        else {
            String sParams = "";
            try {
                // Strips the outer parentheses of the parameter list. Text too short for that
                // throws, and the list stays empty.
                sParams = quotedParms.substring(1, quotedParms.length() - 1);
                }
            catch (IndexOutOfBoundsException e) {
                // ignore
                }

            // Text types carry an extra line-count field, which is passed over before the MD5 and
            // disposition fields.
            if (contentType.startsWith("text/")) {
                sp.a();   // body lines - for text types
                }
            if (sp.c()) {
                sp.a();   // body MD5
                }
            if (sp.c()) {
                disposition = nullToEmpty(sp.a());
                }
            // Does message part have an attachment name?
            String attachmentName = findParamValue(sParams, "NAME");
            // The FILENAME search is skipped only when useAttachmentName is set and either NAME
            // was found or there is no disposition. With useAttachmentName false, a FILENAME found
            // in the disposition replaces NAME, which is kept only as a fallback.
            if (!(useAttachmentName && (attachmentName.length() != 0 || disposition.length() <= 0))) {
                String fileName = "";
                // First look for FILENAME, then for the RFC 2231 form FILENAME*.
                boolean extendedName = false;
                while (true) {
                    ImapTokenizer dsp = new ImapTokenizer(disposition, true);
                    // Each value of the disposition is tried as a parameter list until one yields
                    // a name.
                    while (dsp.c() && fileName.length() == 0) {
                        fileName = findParamValue(dsp.a(), "FILENAME" + (extendedName ? "*" : ""));
                        }
                    if (fileName.length() > 0) {
                        if (extendedName && autoDecodeHeaders) {
                            fileName = decodeFileName(fileName);
                            }
                        }
                    else if (!extendedName) {
                        extendedName = true;
                        continue;
                        }
                    if (fileName.length() > 0) {
                        attachmentName = fileName;
                        }
                        break;
                        }
                    }
                // Add Attachment Element
                fireMessagePart(part, size, contentType, attachmentName, encoding, quotedParms, multipartSubType, ids, disposition);
            }
        }
    }

/**
 * Splits charset'language'name at the first and last apostrophes, then turns each %XX into one
 * byte and decodes the bytes in that charset. "UTF-8'en'my%20file.txt" gives "my file.txt". With a
 * single apostrophe, nothing is split and the charset stays "".
 */
private String decodeFileName(String fileName) {
    if (MailText.isEmpty(fileName)) {
        return fileName;
        }
    // charset'language'percent-encoded-name
    int pos1 = fileName.indexOf("'");
    int pos2 = fileName.lastIndexOf("'");
    String charSet = "";
    if (pos1 != pos2 && pos1 != -1 && pos2 != -1) {
        charSet = fileName.substring(0, pos1);
        fileName = fileName.substring(pos2 + 1);
        }
    if (MailText.isEmpty(fileName)) {
        return fileName;
        }
    byte[] data = MailText.encode(fileName, MailCharset.getName());
    ByteBuilder bos = new ByteBuilder();
    for (int i = 0; i < data.length; i++) {
        byte ch = data[i];
        // A "%" needs two characters after it. A trailing "%4" is copied as is, while a trailing
        // "%41" is still decoded.
        if (ch == '%' && i + 2 < data.length) {
            bos.append((byte) (MailText.parseHex(MailCharset.receivedText(data, i + 1, 2)) & 0xffL));
            i += 2;
            }
        else {
            bos.append(ch);
            }
        }
    return MailText.decode(bos.toByteArray(), charSet);
    }

/**
 * The first value after "*" is the sequence number, which parseFetchResponse stores as currentUid
 * unless a UID item replaces it. The parenthesised item list is tokenised afresh before parsing.
 */
private void handleFetchResponse() {
    if (isUntaggedUpdate()) {
        return;
        }
    ImapTokenizer sp = new ImapTokenizer(lastLine);
    sp.a();
    String mailboxID = sp.a();
    sp.a();
    sp = new ImapTokenizer(sp.a(false), true);
    if (currentAction != 50) {
    
        // Example: with the default option, a flags-only update such as "* 5 FETCH (FLAGS
        // (\Seen))" lacks BODY, so no message info is fired for it.
        if (fetchOption.contains("BODY") && (!lastLine.contains("BODY"))) {
            // We have a response that doesn't contain the BODY section.
            return;
            }
        
        parseFetchResponse(mailboxID, sp);
        return;
        }
    parseMimeHeaders(sp);
    }
    
/**
 * Only the BODY[partId.MIME] item in MIME header mode is read. Its Content-Transfer-Encoding and
 * Content-Type charset are kept for handleLiteralPart and handleFetchLiteral, and every other item
 * is passed over.
 */
private void parseMimeHeaders(ImapTokenizer sp) {
    String key;
    while ((key = sp.a()).length() > 0) {
        String value = sp.a(false);
        if (!mimeHeaderMode || !key.equalsIgnoreCase("BODY[" + partId + ".MIME]")) {
            continue;
            }
        HeaderBlock headers = new HeaderBlock(value);
        for (int i = 0; i < headers.a(); i++) {
            String headerName = headers.a(i);
            if (headerName.equalsIgnoreCase("Content-Transfer-Encoding")) {
                contentTransferEncoding = headers.b(i);
                }
            else if (headerName.equalsIgnoreCase("Content-Type")) {
                Vector vParams = HeaderParameter.parse(headers.b(i));
                for (int p = 0; p < vParams.size(); p++) {
                    HeaderParameter param = (HeaderParameter)vParams.elementAt(p);
                    if (param.d("charset")) {
                        partCharsetDetected = param.b();
                        }
                    }
                }
            }
        }
    }
    
private void handleBodyFetch() {
    // MIME headers of one part.
    headerList.clear();
    ImapTokenizer sp = new ImapTokenizer(lastLine);
    sp.a();
    sp.a();
    sp.a();
    sp = new ImapTokenizer(sp.a(false), true);
    String key;
    // Only a BODY item is taken, past any item before it (UID FETCH answers with the UID first),
    // and partHeaders keeps it trimmed for FetchMessageMIMEPartHeaders.
    while ((key = sp.a()).length() > 0 && !key.startsWith("BODY")) {
        sp.a();
        }
    if (key.startsWith("BODY")) {
        partHeaders = sp.a(false).trim();
        processHeaderText(partHeaders);
        }
    }
    
/**
 * Every per-message field is reset first, so values from the previous response do not carry over.
 * Each item then fills its field, and a single fireMessageInfo reports the message.
 */
private void parseFetchResponse(String sUid, ImapTokenizer sp) {
    currentUid = sUid;
    envelopeSubject = "";
    contentType = "";
    partEncoding = "";
    envelopeInReplyTo = "";
    envelopeMessageId = "";
    messageFlags = "";
    envelopeFrom = "";
    envelopeSender = "";
    envelopeReplyTo = "";
    envelopeDate = "";
    internalDate = "";
    messageBuffer = new ByteBuilder();
    partCharset = "";
    gmailMessageId = "";
    gmailThreadId = "";
    gmailLabels = "";
    headerList.clear();
    messageSize = 0;
    addressList = new Vector();
    String key;
    while ((key = sp.a()).length() > 0) {
        String value = sp.a(false);
        if (key.equalsIgnoreCase("UID")) {
            currentUid = value;
            }
        else if (key.equalsIgnoreCase("FLAGS")) {
            messageFlags = nullToEmpty(value);
            }
        else if (key.equalsIgnoreCase("INTERNALDATE")) {
            internalDate = nullToEmpty(value);
            }
        else if (key.equalsIgnoreCase("RFC822.SIZE")) {
            messageSizeLong = messageSize = parseLongOrZero(value);
            }
        else if (key.equalsIgnoreCase("ENVELOPE")) {
            parseEnvelope(value);
            }
        else if (key.equalsIgnoreCase("BODY") || key.equalsIgnoreCase("BODYSTRUCTURE")) {
            parseBodyStructure(value);
            }
        else if (key.equalsIgnoreCase("X-GM-THRID")) {
            gmailThreadId = nullToEmpty(value);
            }
        else if (key.equalsIgnoreCase("X-GM-MSGID")) {
            gmailMessageId = nullToEmpty(value);
            }
        else if (key.equalsIgnoreCase("X-GM-LABELS")) {
            gmailLabels = decodeMailbox(nullToEmpty(value));
            }
        }
    fireMessageInfo(currentUid, envelopeSubject, envelopeDate, envelopeFrom, messageFlags, messageSize, gmailMessageId, gmailThreadId, gmailLabels);
    }

/**
 * Unlike handleFetchResponse, keys are upper-cased, and both BODY[HEADER] and RFC822.HEADER items
 * feed processHeaderText. A UID item anywhere in the list updates currentUid.
 */
private void handleFetchHeaders() {
    if (isUntaggedUpdate()) {
        return;
        }
    headerList.clear();
    ImapTokenizer sp = new ImapTokenizer(lastLine);
    sp.a();
    sp.a();
    sp.a();
    sp = new ImapTokenizer(sp.a(false), true);
    String key;
    while ((key = sp.a().toUpperCase()).length() > 0) {
        String value = sp.a(false);
        if (key.equals("UID")) {
            currentUid = value;
            }
        else if (key.startsWith("BODY") || key.startsWith("RFC822")) {
            processHeaderText(value.trim());
            }
        }
    }

/**
 * Parses header text into headerList and optionally writes it out. When writing, expected is the
 * text length plus 4: "Subject: x" has length 10, so expected is 14, and the events report 12
 * after the line and 14 after the closing blank line.
 */
private void processHeaderText(String value) {
    // value contains the message header.
    int byteLength = 0;
    if (includeHeaders && hasOutput()) {
        progress[1].expected = value.length() + 4;
        startTransfer(1);
        }
    String[] headerLines = MailText.split(MailText.toCrlf(value), "\r\n");
    for (int i = 0; i < headerLines.length; i++) {
        if (includeHeaders && hasOutput()) {
            try {
                writeOutput(MailText.encode(headerLines[i], MailCharset.getName()), CRLF);
                }
            catch (MailException e) {
                reportError(e);
                storeError(e);
                }
            byteLength += headerLines[i].length() + 2;
            fireTransfer(1, byteLength, headerLines[i] + "\r\n");
            }
        String headerName = "";
        String headerValue = headerLines[i];
        // A line starting with whitespace keeps an empty name, which makes addHeaderLine treat it
        // as a continuation of the previous header.
        if (!Character.isWhitespace(headerLines[i].charAt(0))) {
            int iPos = headerLines[i].indexOf(":");
            if (iPos > 0) {
                headerName = headerValue.substring(0, iPos);
                headerValue = headerValue.substring(iPos + 1);
                }
            else if (iPos == 0 && ignoreEmptyHeaders) {
                headerName = headerValue.substring(iPos + 1).trim();
                headerValue = "";          
                }
            }
        String decodedValue = decodeHeaderValue(headerValue);
        // The third argument is true when decoding left the value unchanged.
        addHeaderLine(headerName, decodedValue, decodedValue.equals(headerValue));
        }
    if (includeHeaders && hasOutput()) {
        try {
            writeOutput(NO_BYTES, CRLF);
            }
        catch (MailException ee) {
            reportError(ee);
            storeError(ee);
            }
        byteLength += 2;
        fireTransfer(1, byteLength, "\r\n");
        endTransfer(1);
        }
    }

/**
 * When the codec fails, the undecoded text is returned as bytes, so a bad line is passed through
 * instead of ending the fetch.
 */
private byte[] decodeData(int encoding, String data) {
    // 1 is base64, any other value is passed to the codec.
    if (encoding == 1) {
        return MailText.decodeBase64(data);
        }
    codec.setEncode(false);
    codec.setInput(MailCharset.encode(data));
    codec.setFormat(encoding);
    try {
        codec.convert();
        }
    catch (MailException e) {
        return MailCharset.encode(data);
        }
    return codec.getOutput(); 
    }

/**
 * Writes one body line, decoded as its transfer encoding requires, to the output target or to
 * messageBuffer. Encodings apply only in MIME header mode: action 21 uses partEncoding from the
 * last body structure, and other actions use the value learned by action 50.
 */
private void handleLiteralPart(String data, int byteCount) {
    byte[] bytesToWrite = null;
    boolean addLineBreak = true;
    try {
        String contentEncoding = "";
        if (mimeHeaderMode) {
            if (currentAction == 21) {
                contentEncoding = partEncoding;
                }
            else {
                contentEncoding = contentTransferEncoding;
                }
            }
        if (contentEncoding != null && contentEncoding.length() > 0) {
            if (contentEncoding.equalsIgnoreCase("quoted-printable")) {
                bytesToWrite= decodeData(2, data);
                // A quoted-printable line ending in "=" is a soft break, so no CRLF is added and
                // the next line joins it. Base64 lines never get a CRLF, so the decoded pieces
                // join end to end.
                addLineBreak = !data.endsWith("=");
                }
            else if (contentEncoding.equalsIgnoreCase("base64")) {
                bytesToWrite= decodeData(1, data);
                addLineBreak = false;
                }
            else if (contentEncoding.equalsIgnoreCase("7bit")
            || contentEncoding.equalsIgnoreCase("8bit")
            || contentEncoding.equalsIgnoreCase("binary")) {
                // Keep as is.
                }
            else {
                // An unknown encoding is reported through throwError, and the line is dropped: nothing is
                // written or fired for it.
                throwError(317, "Unknown content encoding \"" + contentEncoding + "\".");
                }
            }
        }
    catch (MailException e) {
        storeError(e);
        reportError(e);
        return;
        }
    if (bytesToWrite == null) {
        bytesToWrite = MailCharset.encode(data);
        }
    // The CRLF is added to data as well, so the text in the transfer event matches the bytes
    // written.
    if (addLineBreak) {
        byte[] createNewData = new byte[bytesToWrite.length + 2];
        System.arraycopy(bytesToWrite, 0, createNewData, 0, bytesToWrite.length);
        System.arraycopy(CRLF, 0, createNewData, bytesToWrite.length, 2);
        bytesToWrite = createNewData;
        data += "\r\n";
        }
    // Bytes go to the target file when hasOutput() is true, otherwise they accumulate in messageBuffer.
    if (hasOutput()) {
        // Write the data to the file.
        try {
            writeOutput(bytesToWrite, NO_BYTES);
            }
        catch (MailException ex) {
            reportError(ex);
            storeError(ex);
            }
        }
    else {
        // Write data to the message buffer.
        messageBuffer.append(bytesToWrite);
        }
    fireTransfer(1, byteCount, data);
    }

/**
 * Reads a fetched body, either from a "{n}" literal counted line by line or from a value given
 * inline on the response line.
 */
private void handleFetchLiteral() {
    if (isUntaggedUpdate()) {
        return;
        }
    int length = -1;
    int byteCount = 0;
    if (lastLine.endsWith("}")) {
        int i = lastLine.lastIndexOf("{") + 1;
        length = Integer.parseInt(lastLine.substring(i, lastLine.length() - 1));
        }
    else {
        // Find out if the string contains a literal value.
        int level = 0;
        boolean quoted = false;
        // Counts parentheses outside quoted strings, skipping escaped characters. When the line
        // balances, the body was sent inline as a quoted value, and lastLine is reduced to that
        // value; otherwise the whole line is treated as data.
        for (int i = 0; i < lastLine.length(); i++) {
            char ch = lastLine.charAt(i);
            if (ch == '"') {
                quoted = (quoted ? false : true);
                }
            else if (quoted && ch == '\\') {
                i++;
                }
            else if (ch == '(') {
                level++;
                }
            else if (ch == ')') {
                level--;
                }
            }
        String data = new ImapTokenizer(lastLine).lastValue();
        if (level == 0) {
            // We potentially have a single quoted string holding the value.
            if (MailText.isEmpty(data)) {
                return;
                }
            int i = lastLine.lastIndexOf(data);
            if (i <= 0 || lastLine.charAt(i - 1) != '"') {
                return;
                }
            lastLine = data;
            }
        }
    messageBuffer = new ByteBuilder();
    // The file is opened here only when fetchText or fetchPart has not already written headers to
    // it.
    if (hasOutput() && !includeHeaders) {
        try {
            if (localFile.length() != 0) {
                openLocalFile(0L);
                }
            }
        catch (MailException e) {
            reportError(e);
            storeError(e);
            }
        }
    progress[1].expected = length;
    startTransfer(1);
    if (length < 0) {
        handleLiteralPart(lastLine, byteCount);
        }
    else {
        // Example: for {10} the line "Hello" brings byteCount to 7. The next line "World!" would
        // pass 10, so it is cut to "Wor" and byteCount ends at 12, which ends the loop.
        while (byteCount < length) {
            readLine();
            if (byteCount + lastLine.length() > length) {
                lastLine = lastLine.substring(0, length - byteCount);
                }
            byteCount += lastLine.length() + 2;
            handleLiteralPart(lastLine, byteCount);
            }
        }
    endTransfer(1);
    // Action 21 takes the charset from the body structure seen by fetchFlags. MIME header mode
    // takes the one found by action 50. Otherwise getMessageBody falls back to MailCharset.
    if (currentAction == 21
    && charset.length() > 0
    ) {
        partCharset = charset;
        }
    else if (mimeHeaderMode && partCharsetDetected.length() > 0) {
        partCharset = partCharsetDetected;
        }
    else {
        partCharset = "";
        }
    }

/**
 * "* ACL INBOX u lr v lrs" fires one event per user and rights pair, here two, with the mailbox
 * name decoded.
 */
private void handleAclResponse() {
    if (isUntaggedUpdate()) {
        return;
        }
    ImapTokenizer sp = new ImapTokenizer(lastLine);
    sp.a();
    sp.a();
    String mailBox = decodeMailbox(sp.a());
    String user = "";
    String rights = "";
    while (sp.c()) {
        user = sp.a();
        rights = sp.a();
        fireMailboxAcl(mailBox, user, rights);
        }
    }

/**
 * No tag is added, so the completion checked is the one for the AUTHENTICATE command that
 * commandTag still names. With checkStatus false, the reply line is left in lastLine for the next
 * step.
 */
private void sendAuthLine(String s, boolean checkStatus) throws MailException {
    // Authentication data is not passed to the trail.
    trail(0, "********");
    sendAndRead(s, "\r\n");
    trail(1, lastLine);
    if (checkStatus) {
        String sStatus = commandTag + " OK ";
        if (!lastLine.startsWith(sStatus)) {
            throw new MailException(311, "IMAP protocol error. " + lastLine + ".");
            }
        }
    }
    
/**
 * Sends one tagged command and consumes every response line up to its completion. A tagged OK
 * returns; any other tagged reply throws 311. Example: tag 7 sends "7 NOOP", "* 3 EXISTS" goes to
 * handleUntaggedStatus, and "7 OK" ends the loop.
 */
private void sendCommand(String sCommand, String sArg11, String sArg21, String sArg31) throws MailException {
    final char SPACE = ' ';
    StringBuffer s = new StringBuffer();
    String sClass = MailText.toText(++commandTag);
    s.append(sClass).append(SPACE);
    s.append(sCommand);
    if (sArg11 != null) {
        // A null argument is left out, while an empty one is sent as a quoted empty string so that
        // the command keeps its argument count.
        s.append(" ").append(sArg11.length() > 0 ? sArg11 : "\"\"");
        }
    if (sArg21 != null) {
        s.append(" ").append(sArg21.length() > 0 ? sArg21 : "\"\"");
        }

    if (sArg31 != null) {
        // The literal is announced by its byte count.
        int byteCount = MailCharset.encode(sArg31).length;
        s.append(" ").append("{").append(byteCount).append("}");
    	}

    String sCmd = s.toString();
    // The password of a LOGIN command is not passed to the trail.
    trail(0, sCommand.equals("LOGIN") ? sClass + SPACE + sCommand + " " + sArg11 + " ********" : sCmd);
    sendAndRead(sCmd, "\r\n");
    // First line read is the continuation request. The literal and a closing CRLF follow, and the
    // line read after them enters the loop below, normally the tagged completion.
    if (sArg31 != null) {
        trail(1, lastLine);   // "+ Ready for literal text"
        trail(0, sArg31);
        sendText(sArg31);
        sendAndRead(CRLF);
        }
    do {
        trail(1, lastLine);
        if (lastLine.startsWith("*")) {
            // Every untagged line in this phase overwrites messageSet. "* SORT 5 2 9" gives
            // "5,2,9", and any other untagged line clears it.
            if (fetchPhase == 30) {
                // Response to a SORT command.
                if (currentAction == 9) {
                    searchResponse = lastLine;
                    }
                else {
                    setMessageSet(lastLine.startsWith("* SORT ") ? lastLine.substring(7).replace(SPACE, ',') : "");
                    }
                }
            else {
                switch (currentAction) {
                case 1:
                case 4:
                case 5:
                case 52:
                    handleUntaggedStatus();
                    break;
                case 9:
                    // During phase 29, action 9's per-id FETCH replies are parsed like those of
                    // action 19, so each hit becomes a message info.
                    if (fetchPhase == 29) {
                        handleFetchResponse();
                        break;
                        }
                    if (!isUpdateResponse("FETCH")) {
                        searchResponse  = lastLine;
                        }
                    break;
                case 15:
                case 16:
                    handleMailboxUpdate();
                    break;
                case 19:
                case 50:
                    handleFetchResponse();
                    break;
                case 20:
                    handleFetchHeaders();
                    break;
                case 21:
                case 22:
                    handleFetchLiteral();
                    break;
                case 31:
                    handleAclResponse();
                    break;
                case 51:
                    handleBodyFetch();
                    break;
                default:
                    break;
                    }
                }
            }
        else if (lastLine.startsWith("+")) {
            // Returning here leaves the server challenge in lastLine, where the authentication
            // steps in performAction read it right after sendSimple. During other actions a "+"
            // line is passed over and reading continues.
            if (currentAction == 2) {
                // Login responses will return after this.
                return;
                }
            }
        else if (lastLine.startsWith(sClass)) {
            String s1 = sClass + " OK ";
            if (lastLine.startsWith(s1)) {
                // Action complete.
                return;
                }
            else {
                throw new MailException(311, "IMAP protocol error. " + lastLine + ".");
                }
            }
        readLine();
        } while(true);
    }
    
private void sendSimple(String sCommand) throws MailException {
    sendCommand(sCommand, null, null, null);
    }

private void sendWithArg(String sCommand, String sArgument1) throws MailException {
    sendCommand(sCommand, sArgument1, null, null);
    }

private void sendWithTwoArgs(String sCommand, String sArgument1, String sArgument2) throws MailException {
    sendCommand(sCommand, sArgument1, sArgument2, null);
    }
    
/**
 * mailboxSelected is set only after a successful SELECT or EXAMINE and is cleared only when
 * connecting.
 */
void ensureSelected() throws MailException {
    if (!mailboxSelected) {
        throw new MailException(314, "Please select a mailbox first.");
        }
    }

/**
 * runSort runs first, so when sort criteria are set the sorted ids replace messageSet before the
 * empty check.
 */
private void ensureMessageSet() throws MailException {
    runSort();
    if (messageSet.length() == 0) {
        throw new MailException(315, "MessageSet cannot be empty for this Action.");
        }
    }

/**
 * "\Seen" becomes "(\Seen)". Text already starting with "(" is returned unchanged, even when it
 * has no closing parenthesis.
 */
private String parenthesize(String s) {
    if (s.startsWith("(")) {
        return s;
        }
    else {
        return "(" + s + ")";
        }
    }

/**
 * Adds UID only when the option lacks it. The default gives "(FLAGS INTERNALDATE RFC822.SIZE
 * ENVELOPE BODYSTRUCTURE UID)".
 */
private String getFetchOption() {
    if (!alwaysReturnUids) {
        return fetchOption;
        }
    if (fetchOption.indexOf("UID") != -1) {
        return fetchOption;
        }
    String fetchOption2 = fetchOption;
    if (fetchOption2.endsWith(")")) {
        fetchOption2 = fetchOption2.substring(0, fetchOption2.length() - 1);
        }
    return fetchOption2 + " UID)";
    }

/**
 * False while any action, IDLE included, is running.
 */
public boolean isReady() {
    return currentAction == 0;
    }
    
public void beginAction(int actionId) throws MailException {
    queueAction(actionId);
    }

@Override
void setDefaultSslStartMode() {
    sslStartMode = 3;
    }

private void queueAction(int actionId) throws MailException {
    performAction(actionId, "");
    }

/**
 * Action 0 only reads pending input. Other actions are checked and claimed under lock, run outside
 * the lock, and released in the finally block; param is used only by action 51.
 */
private void performAction(int actionId, String param) throws MailException {
    if (actionId == 0) {
        readPending();
        return;
        }
    synchronized (lock) {
        if (currentAction != 0 && actionId != 0 && currentAction != 52) {
            throw new MailException(312, "Busy performing current action.");
            }
        // A call made while IDLE is running only sends DONE and returns. The requested action does
        // not run, and the IDLE action finishes when the server's tagged completion arrives.
        if (currentAction == 52) {
            // Ends a running IDLE command.
            sendText("DONE\r\n");
            trail(0, "DONE");
            return;
            }
        startAction();
        // Any action other than connect (2) and logout (3) connects first when isConnected() is false. This
        // happens before currentAction is set, so the nested call passes the busy check.
        if (!isConnected() && actionId != 2 && actionId != 3) {
            queueAction(2);
            }
        currentAction = actionId;
        fetchPhase = 0;
        }
    try {
        String sCommand;
        String sLiteral;
        switch (actionId) {
        case 1:
            sendSimple("NOOP");
            break;
        case 2:
            if (!isConnected()) {
                trail(2, "Connecting to IMAP server.");
                mailboxSelected = false;
                open();
                boolean started = false;
                // With getSslStartMode() 0 on a port other than 143, or with getSslStartMode() 1, startTls() runs directly. On
                // port 143, case 0 falls through to case 2: the banner is read, STARTTLS is sent,
                // then startTls() runs.
                switch (getSslStartMode()) {
                case 0:
                    if (getPort() != 143) {
                        // Wait for banner.
                        startTls();
                        break;
                        }
                    // On port 143 STARTTLS is sent.
                case 2:
                    // Wait for banner.
                    readLine();
                    started = true;
                	// Send STARTTLS.
                    trail(1, this.lastLine);
                    sendSimple("STARTTLS");
                	startTls();
                    break;
                case 1:
                    startTls();
                    break;
                default:
                    break;
                    }
               if (!started) {
                   // Wait for banner.
                   readLine();
                   trail(1, this.lastLine);
                   }
                }
            // Each mechanism relies on sendCommand returning on a "+" line during action 2, so
            // lastLine holds the server's challenge for the next step.
            switch (authMechanism) {
            case 0:
    	        // The password is quoted separately and kept out of the trail by sendCommand's
    	        // LOGIN check.
    	        sendWithTwoArgs("LOGIN", ImapTokenizer.quote(userName, true), ImapTokenizer.quote(password, false));
                break;
            case 1:
    	        sendSimple("AUTHENTICATE CRAM-MD5");
                // The challenge is the text after the first space of the "+" line. The CRAM-MD5
                // answer is built from it, and the tagged OK is then checked.
                sCommand = MailText.fromLatin1(cramMd5(MailText.decodeChallenge(lastLine.substring(lastLine.indexOf(" ") + 1)), userName, password));
                sendAuthLine(sCommand, true);
                break;
            case 2:
    	        sendSimple("AUTHENTICATE NTLM");
    	        sCommand = authToken("NTLM", userName, password, getHost(), "");
                sendAuthLine(sCommand, false);
                // The second token is built from the server's reply text, starting at its first
                // space, after the first token was sent unchecked.
                sCommand = authToken("NTLM", userName, password, getHost(), lastLine.substring(lastLine.indexOf(" ")));
                sendAuthLine(sCommand, true);
                break;
            case 3:
            case 4:
                {
    	        // Values 3 and 4 both send PLAIN.
    	        sendSimple("AUTHENTICATE PLAIN");
                SaslPlain plain = new SaslPlain();
                plain.setMode(1);
                sCommand = plain.response(userName, password, authzIdentity);
                sendAuthLine(sCommand, true);
                break;
                }
            case 5:
                {
                SaslDigestMd5 d5 = new SaslDigestMd5();
                d5.setMode(1);
                d5.setDigestUri("imap/" + getHostName());
                sendSimple("AUTHENTICATE DIGEST-MD5");
                sCommand = lastLine.substring(lastLine.indexOf(" ") + 1);
                d5.setChallenge(sCommand);
                sCommand = d5.response(userName, password, authzIdentity);
                // Line breaks are removed so the response goes as one line. An empty line then
                // answers the server's second step, and the tagged OK is checked.
                sCommand = sCommand.replaceAll("\r\n", "");
                sendAuthLine(sCommand, false);
                sCommand = "";
                sendAuthLine(sCommand, true);
                break;
                }
            case 6:
                {
                sendSimple("AUTHENTICATE GSSAPI");
                String sServiceName = getKerberosSpn();
                // Without a configured service name, "IMAP4/" plus the host is used.
                if (sServiceName == null || sServiceName.length() == 0) {
                    sServiceName = "IMAP4/" + getHost();
                    }
                sCommand = authToken("Kerberos", userName, password, sServiceName, "");
                sendAuthLine(sCommand, false);
                sCommand = MailText.tail(lastLine, lastLine.indexOf(" ") + 1);
                sCommand = gssapiStep(sCommand, userName);
                sendAuthLine(sCommand, true);
                break;
                }
            case 7:
                {
                SaslXoauth2 oauth = new SaslXoauth2();
                oauth.setMode(1);
                sCommand = oauth.response(userName, password, authzIdentity);
                // The initial response goes as the command argument. A "+ " reply carries base64
                // error text, which is decoded, answered with a line break to end the exchange,
                // and thrown as error 311.
                sendWithArg("AUTHENTICATE XOAUTH2", sCommand);
                if (lastLine.startsWith("+" + " ")) {
                    String sResult = MailText.fromLatin1(MailText.decodeBase64(lastLine.substring(2).trim()));
                    sendAuthLine("\r\n", false);
                    throw new MailException(311, "IMAP protocol error.  Invalid SASL XOAUTH2 credentials. " + sResult + ".");             
                    }
                break;
                }
            default:
                break;
                } 
            break;
        case 3:
            // Only a connected client sends LOGOUT before the close.
            if (isConnected()) {
                // Log out of mail server.        
                sendSimple("LOGOUT");
                trail(2, "Forcing disconnection from IMAP server.");
                close(false);
                }
            break;
        case 4:
            // Counts and flags are reset so the untagged replies to SELECT repopulate them.
            // EXAMINE below leaves uidValidity as it was.
            flags = "";
            recentCount = 0;
            messageCount = 0;
            uidValidity = "";
            sendWithArg("SELECT", encodeMailbox(mailboxName));
            // Set only after the tagged OK, because a failed SELECT throws out of sendCommand
            // first.
            mailboxSelected = true;
            break;
        case 5:
            flags = "";
            recentCount = 0;
            messageCount = 0;
            sendWithArg("EXAMINE", encodeMailbox(mailboxName));
            mailboxSelected = true;
            break;
        case 6:
            sendWithArg("CREATE", encodeMailbox(mailboxName));
            break;
        case 7:
            sendWithArg("DELETE", encodeMailbox(mailboxName));
            break;
        case 8:
            sendWithTwoArgs("RENAME", encodeMailbox(mailboxName), encodeMailbox(newMailboxName));
            break;
        case 9:
            {
            ensureSelected();
            // Make sure our response is an empty string.
            searchResponse = "";
            messageInfos.clear();
            sCommand = searchCriteria;
            // SORT needs a criteria argument, so an empty one becomes ALL. The sort replies come
            // back through case 9 in sendCommand, because fetchPhase is 0 here.
            if (sortCriteria.length() > 0) {
                // SORT needs a charset, so UTF-8 is used when getCharset() is empty.
                String charSet = getCharset();
                if (charSet.length() == 0) {
                    charSet = "UTF-8";
                    }
                sLiteral = "SORT (" + sortCriteria + ") " + charSet;
                if (sCommand.length() == 0) {
                    sCommand = "ALL";
                    }
                }
            else {
                sLiteral = "SEARCH";
                sCommand = formatSearchCriteria(sCommand);
                }
            // alwaysReturnUids also switches the search to UID form, so the ids fetched below are
            // UIDs and are fetched with UID FETCH.
            if (uidMode || alwaysReturnUids) {
                sLiteral = "UID " + sLiteral;
                }
            sendWithArg(sLiteral, sCommand);
            if (searchInProgress) {
                // Only the ids returned by the server are reported; nothing is fetched.
                gmailLabels = "";
                gmailThreadId = "";
                gmailMessageId = "";
                internalDate = "";
                envelopeDate = "";
                envelopeReplyTo = "";
                envelopeSender = "";
                envelopeFrom = "";
                messageFlags = "";
                envelopeMessageId = "";
                envelopeInReplyTo = "";
                currentUid = "";
                partEncoding = "";
                contentType = "";
                envelopeSubject = "";
                setMessageBodyText("");
                messageSize = 0;
                headerList.clear();
                addressList.clear();
                // "* SEARCH 3 5" fires a bare message info for "3" and for "5". The first two
                // values are passed over as the response name.
                ImapTokenizer sp = new ImapTokenizer(searchResponse);
                sp.a();
                sp.a();
                String mailboxID;
                while ((mailboxID = sp.a()).length() > 0) {
                    currentUid = mailboxID;
                    fireMessageInfo(currentUid, "", "", "", "", 0, "", "", "");
                    }
                currentUid = "";
                break;
                }
            // Now we need to loop through the response and fetch the message info.
            ImapTokenizer sp = new ImapTokenizer(searchResponse);
            sp.a();
            sp.a();
            // Each hit is fetched with its own command using fetchOption as set, without the UID
            // addition made by getFetchOption.
            fetchPhase = 29;
            sLiteral = !uidMode && !alwaysReturnUids ? "FETCH" : "UID FETCH";
            String s2;
            while ((s2 = sp.a()).length() > 0) {
                sendWithTwoArgs(sLiteral, s2, fetchOption);
                }
            break;
            }
        case 10:
            {
            // APPEND <mailbox name/destination> [<flags>] [<date/time>] <message literal>
            ensureSelected();
            // Headers are folded at 72 columns and separated from the body by a blank line. When
            // headerList is empty, only the body is sent.
            sCommand = (headerList.size() > 0  ? getHeadersAsString(true) + "\r\n" : "") + getMessageBody();
            String sDestination = null;
            if (messageFlags != null && messageFlags.length() > 0) {
                sDestination = parenthesize(messageFlags);
                }
            // The date is wrapped in quotes where they are missing and placed after any flag list,
            // so flags "\Seen" and date D give "(\Seen) "D"".
            if (appendDateTime != null && appendDateTime.length() > 0) {
                if (sDestination != null && sDestination.length() > 0) {
                    sLiteral = sDestination + " ";
                    }
                else {
                    sLiteral = "";
                    }
                if (!appendDateTime.startsWith("\"")) {
                    sLiteral = sLiteral + "\"";
                    }
                sDestination = sLiteral + appendDateTime;
                if (!appendDateTime.endsWith("\"")) {
                    sDestination = sDestination + "\"";
                    }
                }
            // The message goes as a literal, and sendCommand announces its byte count before
            // sending it.
            sendCommand("APPEND", encodeMailbox(mailboxName), sDestination, sCommand);
            break;
            }
        case 11:
            ensureSelected();
            ensureMessageSet();
            sCommand = uidMode ? "UID COPY" : "COPY";
            sendWithTwoArgs(sCommand, messageSet, encodeMailbox(mailboxName));
            break;
        case 12:
            ensureSelected();
            sendSimple("CHECK");
            break;
        case 13:
            ensureSelected();
            sendSimple("EXPUNGE");
            break;
        case 14:
            ensureSelected();
            sendSimple("CLOSE");
            break;
        case 15:
            mailboxInfos.clear();
            sendWithArg("LIST \"\"", encodeMailbox(mailboxName));
            break;
        case 16:
            mailboxInfos.clear();
            sendWithArg("LSUB \"\"", encodeMailbox(mailboxName));
            break;
        case 17:
            sendWithArg("SUBSCRIBE", encodeMailbox(mailboxName));
            break;
        case 18:
            sendWithArg("UNSUBSCRIBE", encodeMailbox(mailboxName));
            break;
        case 19:
            messageInfos.clear();
            ensureSelected();
            ensureMessageSet();
            sCommand = getFetchOption();
            sendWithTwoArgs(uidMode ? "UID FETCH" : "FETCH", messageSet, sCommand);
            break;
        case 20:
            ensureSelected();
            ensureMessageSet();
            sCommand = peekMode ? "BODY.PEEK[HEADER]" : "RFC822.HEADER";
            if (alwaysReturnUids) {
                sCommand = "(" + sCommand + " UID" + ")";
                }
            sendWithTwoArgs(uidMode ? "UID FETCH" : "FETCH", messageSet, sCommand);
            break;
        case 21:
            ensureSelected();
            ensureMessageSet();
            // The 1-based inclusive range becomes an origin and a length: partStart 11 and partEnd
            // 20 give "<10.10>". A range always fetches BODY.PEEK[] of the whole message, whatever
            // peekMode says.
            if (partStart <= 0 && partEnd <= 0) {
                sCommand = peekMode ? "BODY.PEEK[TEXT]" : "RFC822.TEXT";
                }
            else {
                sCommand = "BODY.PEEK[]<" + (partStart == 0 ? 0L : partStart - 1L) + "." + (partEnd > 0 ? partEnd - partStart + 1L : 0L) + ">";
                }
            if (alwaysReturnUids) {
                sCommand = "(" + sCommand + " UID)";
                }
            sendWithTwoArgs(uidMode ? "UID FETCH" : "FETCH", messageSet, sCommand);
            break;
        case 22:
            ensureSelected();
            // partEnd must not be below partStart, so partStart 5 with partEnd 0 throws 315.
            // messageSet is not checked or sorted here.
            if (partId.length() != 0 && partEnd >= partStart) {
                sCommand = "BODY" + (peekMode ? ".PEEK" : "") + "[" + partId + "]";
                if (partStart > 0 || partEnd > 0) {
                    sCommand = sCommand + "<" + (partStart == 0 ? 0L : partStart - 1L) + "." + (partEnd > 0 ? partEnd - partStart + 1L : 0L) + ">";
                    }
                sendWithTwoArgs(uidMode ? "UID FETCH" : "FETCH", messageSet, sCommand);
                break;
                }
            throw new MailException(315, "A valid PartId is required for this Action.");
        case 23:
        case 24:
        case 25:
            ensureSelected();
            ensureMessageSet();
            sCommand = uidMode ? "UID STORE" : "STORE";
            // Action 23 replaces the flags, 24 adds to them and 25 removes them.
            sendWithTwoArgs(sCommand, messageSet, buildStoreArgument(actionId));
            break;        
        case 26:
            ensureSelected();
            ensureMessageSet();
            sCommand = uidMode ? "UID COPY" : "COPY";
            sendWithTwoArgs(sCommand, messageSet, encodeMailbox(mailboxName));
            sCommand = uidMode ? "UID STORE" : "STORE";
            sendWithTwoArgs(sCommand, messageSet, "+FLAGS (\\Deleted)");
            break;        
        case 27:
            ensureSelected();
            ensureMessageSet();
            sCommand = uidMode ? "UID STORE" : "STORE";
            sendWithTwoArgs(sCommand, messageSet, "+FLAGS (\\Deleted)");
            break;        
        case 28:
            // The text given to idle() is sent as the whole command and treated like any other.
            sendSimple(idleCommand);
            break;
        case 31:
        	// Get the access control list for an IMAP folder.
            sendWithArg("GETACL", encodeMailbox(mailboxName));
            break;
        case 32:
        	// Delete an IMAP access control entry.
            sendWithTwoArgs("DELETEACL", encodeMailbox(mailboxName), aclUser);
            break;        
        case 33:
        	// Set the access control list for an IMAP folder. 
            sendWithTwoArgs("SETACL", encodeMailbox(mailboxName), aclUser + " " + aclRights);
            break;        
        case 50:
            // Fetch the MIME headers of one part.
            ensureSelected();
            if (partId.length() != 0 && partEnd >= partStart) {
                // Unlike action 22, the range check here takes no part in the command, which
                // always fetches the part's MIME headers.
                sCommand = "BODY[" + partId + ".MIME]";
                sendWithTwoArgs(uidMode ? "UID FETCH" : "FETCH", messageSet, sCommand);
                break;
                }
            throw new MailException(315, "A valid PartId is required for this Action.");
        case 51:
            ensureSelected();
            ensureMessageSet();
            partHeaders = "";
            // param, not the partId field, names the part, so fetchPartHeaders works without
            // changing partId.
            sCommand = "BODY[" + param + ".MIME]";
            sendWithTwoArgs(uidMode ? "UID FETCH" : "FETCH", messageSet, sCommand);
            break;
        case 52:
            {
            // IDLE runs without a timeout.
            int timeout = getTimeout();
            setTimeout(0);
            // The action thread is cleared for the IDLE wait and restored with the timeout in the
            // finally block, even when the command fails.
            Thread idleThread = this.actionThread;
            clearActionThread();
            try {
                sendSimple("IDLE");
                }
            finally {
                setTimeout(timeout);
                setActionThread(idleThread);
                }
            break;
            }
        default:
           break;
            }
        }
    finally {
        // When the stored error has code 201, the connection is aborted, and a failure of that
        // abort is ignored. Any stored error is then cleared so the next action starts without it.
        synchronized (lock) {
            currentAction = 0;
            clearActionThread();
            fetchPhase = 0;
            if (error != null) {
                if (error.getCode() == 201) {
                    try {
                        abort(false, false);
                        }
                    catch (MailException g) {
                        // Move along.
                        }
                    }
                clearError();
                }
            // Actions 21 and 22 release the output target here as well as in the public fetch
            // methods.
            switch (actionId) {
            case 21:
            case 22:
                endOutput();
                break;
            default:
                break;
                }
            }
        }
    }
    
/**
 * addFlags("\Seen") gives "+FLAGS (\Seen)". With storeCommand set, it and storeFlags take the
 * place of FLAGS and messageFlags.
 */
private String buildStoreArgument(int action) {
    String extra = "";
    if (action == 24) {
        extra += "+";
        }
    else if (action == 25) {
        extra += "-";
        }
    String sFlags;
    if (storeCommand.length() == 0) {
        sFlags = extra + "FLAGS" + " " + parenthesize(messageFlags);
        }
    else {
        sFlags = extra + storeCommand + " " + parenthesize(storeFlags);
        }
    return sFlags;
    }
    
/**
 * The name is quoted first. With utf7Names on, the quoted text is passed through the codec, and an
 * IOException becomes a MailException.
 */
private String encodeMailbox(String mailboxName) throws MailException {
    String encodedName = ImapTokenizer.quote(mailboxName, true);
    if (utf7Names) {
        try {
            encodedName = codec.encodeMailbox(encodedName);
            }
        catch (IOException e) {
            throw new MailException(e);
            }
        }
    return encodedName;
    }
    
/**
 * Names from the server are converted back through the codec only when utf7Names is on.
 */
private String decodeMailbox(String mailboxName) throws MailException {
    if (utf7Names) {
        try {
            mailboxName = codec.decodeMailbox(mailboxName);
            }
        catch (IOException e) {
            throw new MailException(e);
            }
        }
    return mailboxName;
    }
    
/**
 * Sorting replaces messageSet with the sorted ids. With messageSet "1:5" and criteria DATE, "SORT
 * (DATE) UTF-8 1:5" may return "* SORT 3 1 2", leaving "3,1,2".
 */
private void runSort() throws MailException {
    if (sortCriteria.length() > 0) {
        ensureSelected();
        searchResponse = "";
        String sortSyntax = getSortCriteria().startsWith("(") ? "" : "(";
        sortSyntax += sortCriteria;
        sortSyntax += getSortCriteria().endsWith(")") ? "" : ")";
        String charSet = getCharset().length() > 0 ? getCharset() : "UTF-8";
        // The current messageSet is sorted first. Without one, the search criteria are used, and
        // without those, ALL.
        String search = getMessageSet().length() > 0 ? messageSet 
        : (searchCriteria.length() > 0 ? searchCriteria : "ALL");
        fetchPhase = 30;

        String command = uidMode ? "UID SORT" : "SORT";
        sendWithArg(command, sortSyntax + " " + charSet + " " + search);
        fetchPhase = 0;
        }
    }
    
/**
 * isMessageArchive folds each header at 72 columns for APPEND; otherwise each header is one
 * unfolded line.
 */
String getHeadersAsString(boolean isMessageArchive) {
    String result = "";
    for (int i = 0; i < headerList.size(); i++) {
        MailHeader header = (MailHeader)headerList.elementAt(i);
        if (isMessageArchive)
        {
            result += MailCharset.fold(header.getName() + ": ", header.getValue(), 72) + "\r\n"; 
        }
        else
        {
            result += header.getName() + ": " + header.getValue() + "\r\n"; 
        }
    }
    return result;
    }
    
/**
 * NIL and empty values give "". Other values are decoded only while autoDecodeHeaders is set.
 */
private String decodeHeaderValue(String value) {
    value = nullToEmpty(value);
    if (value.length() <= 0) {
        return "";
        }
    if (autoDecodeHeaders) {
        return HeaderBlock.decodeWords(MailCharset.decodeReceived(value));
        }
    else {
        return value;
        }
    }
    
/**
 * Clears partCharset, so the bytes are later decoded with MailCharset.
 */
public void setMessageBytes(byte[] data) {
    loadMessageBytes(data, true);
    }
    
public void loadMessageBytes(byte[] data, boolean reencode) {
    messageBuffer.set(data);
    if (reencode) {
        partCharset = "";
        }
    }
    
public byte[] getMessageBytes() {
    return messageBuffer.toByteArray();
    }
    
/**
 * Only the mailbox info, message id and uid reach the listener; flags are not passed on.
 */
@Override
public void mailboxEvent(String mailboxInfo, int messageId, String uid, String flags) {
    if (listener != null) {
        listener.onMailboxEvent(mailboxInfo, messageId, uid);
        }
    }

@Override
public void startTransfer(int id) {
    if (listener != null) {
        listener.onStartTransfer(id);
        }
    }

@Override
public void endTransfer(int id) {
    if (listener != null) {
        listener.onEndTransfer(id);
        }
    }

public void fireHeader(String name, String value) {
    if (listener != null) {
        listener.onHeader(name, value);
        }
    }

/**
 * Every line reaches fireHeader, continuations included, with an empty name.
 */
private void addHeaderLine(String sName, String sValue, boolean bEncoded) {
    // headerLimit -1 means no limit. New headers are added only while size < limit, and a
    // continuation joins the previous header only when that one was stored. With limit 2, a third
    // header is not stored but still reaches the listener.
    if (sName.length() == 0 && headerStored) {
        // Continuation of the previous header.
        ((MailHeader)headerList.lastElement()).append(sValue, bEncoded);
        }
    else if (sName.length() != 0 && (headerStored = headerLimit == -1 || headerList.size() < headerLimit)) { 
        headerList.addElement(new MailHeader(sName, sValue));
        }
    fireHeader(sName, sValue);
    }

@Override
public void trail(int socketId, String value) {
    // setIdleTicks(0) runs before the listener is told.
    setIdleTicks(0);
    if (listener != null) {
        listener.onTrail(socketId, value);
        }
    }

public void fireMailboxAcl(String mailbox, String user, String rights) {
    if (listener != null) {
        listener.onMailboxAcl(mailbox, user, rights);
        }
    }

/**
 * The stored list obeys mailboxLimit, but the listener is told about every mailbox.
 */
public void fireMailboxList(String mailbox, String delimiter, String flags) {
    if (mailboxLimit == -1 || (mailboxLimit > 0 && getMailboxInfoCount() < mailboxLimit)) {
        MailboxInfo info = new MailboxInfo(mailbox, delimiter, flags);
        mailboxInfos.addElement(info);
        }
    if (listener != null) {
        listener.onMailboxList(mailbox, delimiter, flags);
        }
    }

/**
 * The stored MessageInfo keeps the X-GM-MSGID, X-GM-THRID and X-GM-LABELS values, while the
 * listener receives only the first six values.
 */
public void fireMessageInfo(String uid, String subject, String date, String from, String flags, long size, String gmailMessageId, String gmailThreadId, String gmailLabels) {
    if (messageInfoLimit == -1 || (messageInfoLimit > 0 && getMessageInfoCount() < messageInfoLimit)) {
        MessageInfo info = new MessageInfo(uid, subject, date, from, flags, size, gmailMessageId, gmailThreadId, gmailLabels);
        messageInfos.addElement(info);
        }
    if (listener != null) {
        listener.onMessageInfo(uid, subject, date, from, flags, size);
        }
    }

/**
 * Stored parts obey messagePartLimit. The listener hears about every part, nested message parts
 * included.
 */
public void fireMessagePart(String partId, long size, String contentType, String fileName, String encoding, String parameters, String multipartMode, String id, String disposition) {
    if (messagePartLimit == -1 || (messagePartLimit > 0 && getPartCount() < messagePartLimit)) {
        MessagePart part = new MessagePart(partId, size, contentType, fileName, encoding, parameters, multipartMode, id, disposition);
        partList.addElement(part);
        }
    if (listener != null) {
        listener.onMessagePart(partId, size, contentType, fileName, encoding, parameters, multipartMode, id, disposition);
        }
    }

/**
 * The percentage comes from the progress slot for destinationId, whose expected count was set
 * before the transfer started.
 */
public void fireTransfer(int destinationId, int byteCount, String message) {
    if (listener != null) {
        listener.onTransfer(destinationId, byteCount, progress[destinationId].percent(byteCount), message);
        }
}

/**
 * The IMAP atom NIL, in any case, becomes "" just as null does, so a literal value "nil" is also
 * reported as empty.
 */
private String nullToEmpty(String s) {
    return (s != null && !s.equalsIgnoreCase("NIL") ? s : "");
    }

}
