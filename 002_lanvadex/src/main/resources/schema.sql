-- Tables of the server, created at startup when missing.
CREATE SEQUENCE IF NOT EXISTS PPS_ID_SEQ START WITH 10000;

CREATE TABLE IF NOT EXISTS PPS_TRANSCRIPTS (
    TRANSCRIPT_ID BIGINT PRIMARY KEY,
    ASSET_ID BIGINT,
    PRINCIPAL_ID BIGINT,
    SESSION_ID BIGINT,
    SCO_ID BIGINT,
    TICKET VARCHAR(16),
    STATUS CHAR(1),
    TIME_AICC BIGINT,
    SCORE BIGINT,
    BYTES_UP BIGINT,
    BYTES_DOWN BIGINT,
    PERMISSION_ID BIGINT,
    DATE_CREATED TIMESTAMP,
    DATE_CLOSED TIMESTAMP,
    MAX_SCORE BIGINT,
    DATA_FIELD_ID BIGINT,
    AUDIT_ID BIGINT
);

CREATE TABLE IF NOT EXISTS PPS_ACCOUNTS (
    ACCOUNT_ID BIGINT PRIMARY KEY,
    NAME VARCHAR(254),
    DOMAIN_NAME VARCHAR(254)
);

-- Users, groups and external users.
CREATE TABLE IF NOT EXISTS PPS_PRINCIPALS (
    PRINCIPAL_ID BIGINT PRIMARY KEY,
    ACCOUNT_ID BIGINT,
    LOGIN VARCHAR(254),
    NAME VARCHAR(254),
    TYPE VARCHAR(32)
);

-- Named settings of an object: a principal, an account, a sco.
CREATE TABLE IF NOT EXISTS PPS_ACL_FIELDS (
    ACL_ID BIGINT,
    FIELD_ID VARCHAR(64),
    VALUE VARCHAR(4000),
    PRIMARY KEY (ACL_ID, FIELD_ID)
);

-- The server hosts of the cluster: the name (host:port) that the others call it by, and the
-- ticket they send with those calls.
CREATE TABLE IF NOT EXISTS PPS_HOSTS (
    HOST_ID BIGINT PRIMARY KEY,
    NAME VARCHAR(254),
    TICKET VARCHAR(64)
);

-- The host that runs a meeting.
CREATE TABLE IF NOT EXISTS PPS_MEETING_HOSTS (
    SCO_ID BIGINT PRIMARY KEY,
    PRIMARY_HOST_ID BIGINT
);

-- The media-service channel of each version (asset) of a meeting: the ticket the service sends
-- its events with, the URLs it reported, and the comma-separated ids of the recordings it may make.
CREATE TABLE IF NOT EXISTS PPS_ASSET_CHANNEL_TICKETS (
    ASSET_ID BIGINT PRIMARY KEY,
    SCO_ID BIGINT,
    CHANNEL_TICKET VARCHAR(64) UNIQUE,
    CAS_SERVER_API_URL VARCHAR(1000),
    CAS_CLIENT_API_URL VARCHAR(1000),
    RECORDING_SCO_IDS VARCHAR(4000)
);

-- Content objects, such as meetings and recordings; a recording's duration and size in bytes.
CREATE TABLE IF NOT EXISTS PPS_SCOS (
    SCO_ID BIGINT PRIMARY KEY,
    DURATION BIGINT,
    BYTE_COUNT BIGINT
);

-- Work still to be done for an object, such as a recording that waits for its media.
CREATE TABLE IF NOT EXISTS PPS_PENDING_ACTIONS (
    SCO_ID BIGINT,
    ACTION_TYPE VARCHAR(64),
    PRIMARY KEY (SCO_ID, ACTION_TYPE)
);
