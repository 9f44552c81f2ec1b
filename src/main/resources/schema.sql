-- The node's tables. Applied at every start; every statement may run again.

-- Tap registry: each tap stands at one of its tenant's locations, or at none.
CREATE TABLE IF NOT EXISTS tenant_locations (
    uuid UUID PRIMARY KEY,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    name TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS taps (
    uuid UUID PRIMARY KEY,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    name TEXT NOT NULL,
    location_uuid UUID REFERENCES tenant_locations (uuid)
);

CREATE TABLE IF NOT EXISTS detection_alerts (
    uuid UUID PRIMARY KEY,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    dot11_monitored_network_id UUID,
    location_id UUID,
    detection_type TEXT NOT NULL,
    subsystem TEXT NOT NULL,
    details TEXT NOT NULL,
    attributes JSONB NOT NULL,
    created_at TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL
);

-- What taps report. Taps write these rows; the node only reads them. Times are kept to the
-- millisecond, as the detectors read them, so a packet counted up to a stored time is not counted
-- again.
CREATE TABLE IF NOT EXISTS icmp_packets (
    id BIGSERIAL PRIMARY KEY,
    tap_uuid UUID NOT NULL,
    source_address INET NOT NULL,
    source_mac TEXT,
    destination_address INET NOT NULL,
    destination_mac TEXT,
    icmp_type INTEGER NOT NULL,
    icmp_code INTEGER NOT NULL,
    redirect_gateway INET,
    quoted_destination_address INET,
    quoted_protocol INTEGER,
    quoted_destination_port INTEGER,
    bytes_max BIGINT NOT NULL,
    packet_count BIGINT NOT NULL,
    first_seen TIMESTAMPTZ(3) NOT NULL,
    last_seen TIMESTAMPTZ(3) NOT NULL
);

CREATE TABLE IF NOT EXISTS l4_sessions (
    id BIGSERIAL PRIMARY KEY,
    tap_uuid UUID NOT NULL,
    l4_type TEXT NOT NULL,
    source_address INET NOT NULL,
    source_mac TEXT,
    destination_address INET NOT NULL,
    ip_ttl INTEGER,
    state TEXT NOT NULL,
    bytes_rx_count BIGINT NOT NULL,
    start_time TIMESTAMPTZ(3) NOT NULL,
    most_recent_segment_time TIMESTAMPTZ(3) NOT NULL
);

CREATE TABLE IF NOT EXISTS arp_packets (
    id BIGSERIAL PRIMARY KEY,
    tap_uuid UUID NOT NULL,
    arp_sender_address INET NOT NULL,
    arp_sender_mac TEXT NOT NULL,
    arp_target_address INET NOT NULL,
    arp_target_mac TEXT NOT NULL,
    operation TEXT NOT NULL,
    timestamp TIMESTAMPTZ(3) NOT NULL
);

-- ICMP detection.
CREATE TABLE IF NOT EXISTS icmp_configuration (
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    detection_retention_time_days INTEGER NOT NULL,
    detection_window_minutes INTEGER NOT NULL,
    redirect_detection_enabled BOOLEAN NOT NULL,
    traceroute_detection_enabled BOOLEAN NOT NULL,
    tunnel_detection_enabled BOOLEAN NOT NULL,
    alert_on_redirect BOOLEAN NOT NULL,
    alert_on_traceroute BOOLEAN NOT NULL,
    alert_on_tunnel BOOLEAN NOT NULL,
    traceroute_minimum_routers INTEGER NOT NULL,
    tunnel_minimum_payload_bytes INTEGER NOT NULL,
    tunnel_minimum_packets INTEGER NOT NULL,
    PRIMARY KEY (organization_id, tenant_id)
);

CREATE TABLE IF NOT EXISTS icmp_exclusions (
    id BIGSERIAL PRIMARY KEY,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    detection_type TEXT,
    address TEXT,
    mac TEXT,
    gateway TEXT,
    enabled BOOLEAN NOT NULL DEFAULT TRUE,
    match_count BIGINT NOT NULL DEFAULT 0,
    last_match TIMESTAMPTZ
);

CREATE TABLE IF NOT EXISTS icmp_redirects (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    sender_address TEXT NOT NULL,
    sender_mac TEXT,
    gateway_address TEXT NOT NULL,
    target_address TEXT NOT NULL,
    target_mac TEXT,
    redirected_destinations TEXT[] NOT NULL,
    packet_count BIGINT NOT NULL,
    tap_uuids UUID[] NOT NULL,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL
);

CREATE TABLE IF NOT EXISTS icmp_traceroutes (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    source_address TEXT NOT NULL,
    source_mac TEXT,
    destination_address TEXT NOT NULL,
    protocol INTEGER,
    routers TEXT[] NOT NULL,
    packet_count BIGINT NOT NULL,
    reached_destination BOOLEAN NOT NULL,
    tap_uuids UUID[] NOT NULL,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL
);

CREATE TABLE IF NOT EXISTS icmp_tunnels (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    source_address TEXT NOT NULL,
    source_mac TEXT,
    destination_address TEXT NOT NULL,
    destination_mac TEXT,
    max_payload_bytes BIGINT NOT NULL,
    packet_count BIGINT NOT NULL,
    tap_uuids UUID[] NOT NULL,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL
);

-- ARP spoofing detection.
CREATE TABLE IF NOT EXISTS spoofing_configuration (
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    arp_retention_time_days INTEGER NOT NULL,
    arp_detection_enabled BOOLEAN NOT NULL,
    arp_detection_window_minutes INTEGER NOT NULL,
    arp_owner_lookback_hours INTEGER NOT NULL,
    arp_minimum_claims INTEGER NOT NULL,
    arp_alert_on_new BOOLEAN NOT NULL,
    PRIMARY KEY (organization_id, tenant_id)
);

CREATE TABLE IF NOT EXISTS spoofing_exclusions (
    id BIGSERIAL PRIMARY KEY,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    spoofing_type TEXT,
    address TEXT,
    mac TEXT,
    enabled BOOLEAN NOT NULL DEFAULT TRUE,
    match_count BIGINT NOT NULL DEFAULT 0,
    last_match TIMESTAMPTZ
);

CREATE TABLE IF NOT EXISTS arp_spoofing_findings (
    id BIGSERIAL PRIMARY KEY,
    uuid UUID NOT NULL,
    organization_id UUID NOT NULL,
    tenant_id UUID NOT NULL,
    address TEXT NOT NULL,
    spoofer_mac TEXT NOT NULL,
    owner_mac TEXT NOT NULL,
    claim_count BIGINT NOT NULL DEFAULT 0,
    reply_count BIGINT NOT NULL DEFAULT 0,
    unsolicited_count BIGINT NOT NULL DEFAULT 0,
    broadcast_count BIGINT NOT NULL DEFAULT 0,
    owner_claim_count BIGINT NOT NULL DEFAULT 0,
    tap_uuids UUID[] NOT NULL DEFAULT '{}',
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL
);

CREATE TABLE IF NOT EXISTS arp_spoofing_victims (
    finding_id BIGINT NOT NULL REFERENCES arp_spoofing_findings (id) ON DELETE CASCADE,
    mac TEXT NOT NULL,
    address TEXT,
    packet_count BIGINT NOT NULL,
    unsolicited_count BIGINT NOT NULL,
    first_seen TIMESTAMPTZ NOT NULL,
    last_seen TIMESTAMPTZ NOT NULL,
    PRIMARY KEY (finding_id, mac)
);
