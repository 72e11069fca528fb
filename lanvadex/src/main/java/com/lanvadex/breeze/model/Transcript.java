/*
 * Describes a transcript record stored in the PPS_TRANSCRIPTS table. Each public constant is
 * registered on one shared static Fields registry, which the Info base class reaches through
 * getFields. Status values are single characters, each mapped to a name through an enum attached
 * to the STATUS column. Before a record is saved, validate fills in defaults, but only for records
 * that have no ID yet.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.SecureHashUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Transcript extends Info {

    private static final Logger logger = LogManager.getLogger(Transcript.class);

    /**
     * Static initializers run top to bottom, so every addX call below registers its column in
     * declaration order, and STATUS must be registered before addEnum(STATUS) uses it.
     */
    private static final Fields fields = new Fields("PPS_TRANSCRIPTS");

    public static final String ID            = fields.primaryKey("transcript-id");
    public static final String ASSET_ID      = fields.addId("asset-id");
    public static final String PRINCIPAL_ID  = fields.addId("principal-id");
    public static final String SESSION_ID    = fields.addSubkey("session-id");

    public static final String SCO_ID        = fields.addSubkey("sco-id");
    public static final String TICKET        = fields.addString("ticket", 1, 16);
    public static final String STATUS        = fields.addChar("status");
    public static final String TIME_AICC     = fields.addLong("time-aicc");  // AICC only

    public static final String SCORE         = fields.addLong("score");
    public static final String BYTES_UP      = fields.addLong("bytes-up");
    public static final String BYTES_DOWN    = fields.addLong("bytes-down");

    public static final String PERMISSION    = fields.addId("permission-id");
    public static final String DATE_CREATED  = fields.addCreated();
    public static final String DATE_CLOSED   = fields.addDate("date-closed");

	public static final String MAX_SCORE     = fields.addLong("max-score");

    public static final String DATA_FIELD_ID = fields.addLong("data-field-id");
	public static final String AUDIT_ID      = fields.addLong("audit_id");
    
    /**
     * Each add call ties a stored character to a name and returns the constant, so code compares
     * against these constants rather than raw chars.
     */
    public static final Enum ENUM_STATUS = fields.addEnum(STATUS);
    public static final String STATUS_NOT_ATTEMPTED = ENUM_STATUS.add('N', "not-attempted");     // This is what we do initially.
    public static final String STATUS_INCOMPLETE    = ENUM_STATUS.add('I', "incomplete");
    public static final String STATUS_COMPLETED     = ENUM_STATUS.add('C', "completed");
    public static final String STATUS_REVIEW        = ENUM_STATUS.add('R', "review");
    public static final String STATUS_RESUMED       = ENUM_STATUS.add('X', "resumed");
    public static final String STATUS_PASSED        = ENUM_STATUS.add('P', "user-passed");
    public static final String STATUS_FAILED        = ENUM_STATUS.add('F', "user-failed");
    public static final String STATUS_LOGOUT        = ENUM_STATUS.add('L', "logout");
    public static final String STATUS_DISABLED      = ENUM_STATUS.add('D', "disabled");
    public static final String STATUS_LIVE_USER_QUOTA_EXCEEDED  = ENUM_STATUS.add('Q', "quota-exceeded");

    /**
     * These plain ints are not registered on fields, so they are never stored through this
     * record's columns.
     */
    public static final int MEETING_STATUS_ACTIVE                = 0;
    public static final int MEETING_STATUS_INACTIVE              = 1;
    public static final int MEETING_STATUS_COMPLETE              = 2;
    public static final int MEETING_STATUS_NOT_ATTEMPTED         = 3;
    public static final int MEETING_STATUS_FORCED_DISCONNECT     = 4;
    public static final int MEETING_STATUS_INACTIVE_PERM_UPDATE  = 5;
    public static final int MEETING_STATUS_ACTIVE_UPDATE         = 6;

    /**
     * Plain string constants that are not registered as columns.
     */
    public static final String TICKET_MARKER_LINK            = "l-";
    public static final String TICKET_MARKER_VC_COURSE       = "*";

    /**
     * Hands the Info base class the shared static registry, so every instance reads and writes the
     * same column layout.
     */
    @Override
    protected Fields getFields() { return(fields); }

    public Transcript() { }
    public Transcript(Row row) { super(row); }
    /**
     * Sets only the primary key, so a fetch or update can identify the row without the other
     * columns.
     */
    public Transcript(Id id) throws StatusException { set(ID, id); }

    // For new transcripts: auto-generate a ticket and status if missing,
    // default @score and @bytes-up/@bytes-down to 0
    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
        // A missing ID is treated as a new record; existing records skip all defaults here, so
        // their ticket, status and counters are left untouched.
        if (!contains(ID)) {
            if (!contains(TICKET)) {
                // A ticket is generated only when the caller did not supply one.
                this.set(TICKET, SecureHashUtil.getRandomString(12));
            }
            if (!contains(STATUS)) {
                // A caller-supplied status, such as 'I', is kept; only a missing status becomes
                // 'N'.
                this.set(STATUS, STATUS_NOT_ATTEMPTED); // initial status == 'N'
            }
        	// These three are set unconditionally, so a new transcript created with SCORE 50 is
        	// still saved with SCORE 0.
        	this.set(SCORE, 0L);
        	this.set(BYTES_UP, 0L);
        	this.set(BYTES_DOWN, 0L);
        }
    }
}
