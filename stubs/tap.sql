-- Stand-in for a tap (a capture sensor). A tap is a device and is not rebuilt here: this script
-- writes what one tap would report into the node's database, so the node can be run end to end.
-- Run it with psql against the node's database after the node has applied its schema:
--   psql -h localhost -U postgres -d tormera -f stubs/tap.sql
-- It registers one tap at one location of one tenant, then stores, stamped relative to now(), an
-- ICMP redirect, the Time Exceeded replies of a traceroute from three routers, large ICMP echo
-- requests, and ARP replies in which a second MAC claims an address another MAC already holds.

\set organization '''00000000-0000-0000-0000-00000000000a'''
\set tenant '''00000000-0000-0000-0000-00000000000b'''
\set location '''00000000-0000-0000-0000-00000000000c'''
\set tap '''00000000-0000-0000-0000-00000000000d'''

INSERT INTO tenant_locations (uuid, organization_id, tenant_id, name)
VALUES (:location, :organization, :tenant, 'Head Office') ON CONFLICT DO NOTHING;
INSERT INTO taps (uuid, organization_id, tenant_id, name, location_uuid)
VALUES (:tap, :organization, :tenant, 'tap-1', :location) ON CONFLICT DO NOTHING;

-- A router tells 192.168.1.50 to reach 203.0.113.7 through 192.168.1.66.
INSERT INTO icmp_packets (tap_uuid, source_address, source_mac, destination_address, destination_mac, icmp_type,
                          icmp_code, redirect_gateway, quoted_destination_address, bytes_max, packet_count,
                          first_seen, last_seen)
VALUES (:tap, '192.168.1.1', '00:11:22:33:44:01', '192.168.1.50', '00:11:22:33:44:50', 5, 1, '192.168.1.66',
        '203.0.113.7', 36, 4, now() - interval '3 minutes', now() - interval '1 minute');

-- Three routers answer the UDP probes of 192.168.1.50 towards 203.0.113.10 with Time Exceeded.
INSERT INTO icmp_packets (tap_uuid, source_address, destination_address, destination_mac, icmp_type, icmp_code,
                          quoted_destination_address, quoted_protocol, quoted_destination_port, bytes_max,
                          packet_count, first_seen, last_seen)
VALUES (:tap, '10.0.0.1', '192.168.1.50', '00:11:22:33:44:50', 11, 0, '203.0.113.10', 17, 33434, 56, 3,
        now() - interval '2 minutes', now() - interval '2 minutes'),
       (:tap, '10.0.1.1', '192.168.1.50', '00:11:22:33:44:50', 11, 0, '203.0.113.10', 17, 33437, 56, 3,
        now() - interval '2 minutes', now() - interval '2 minutes'),
       (:tap, '10.0.2.1', '192.168.1.50', '00:11:22:33:44:50', 11, 0, '203.0.113.10', 17, 33440, 56, 3,
        now() - interval '2 minutes', now() - interval '1 minute');

-- 192.168.1.77 sends 40 echo requests with payloads up to 1200 bytes to 203.0.113.99.
INSERT INTO icmp_packets (tap_uuid, source_address, source_mac, destination_address, destination_mac, icmp_type,
                          icmp_code, bytes_max, packet_count, first_seen, last_seen)
VALUES (:tap, '192.168.1.77', '00:11:22:33:44:77', '203.0.113.99', '00:11:22:33:44:01', 8, 0, 1200, 40,
        now() - interval '4 minutes', now() - interval '1 minute');

-- 00:11:22:33:44:01 holds 192.168.1.1; 00:11:22:33:44:66 claims it too in replies to 192.168.1.50.
INSERT INTO arp_packets (tap_uuid, arp_sender_address, arp_sender_mac, arp_target_address, arp_target_mac,
                         operation, timestamp)
VALUES (:tap, '192.168.1.1', '00:11:22:33:44:01', '192.168.1.50', '00:11:22:33:44:50', 'Reply', now() - interval '30 minutes'),
       (:tap, '192.168.1.1', '00:11:22:33:44:66', '192.168.1.50', '00:11:22:33:44:50', 'Reply', now() - interval '5 minutes'),
       (:tap, '192.168.1.1', '00:11:22:33:44:66', '192.168.1.50', '00:11:22:33:44:50', 'Reply', now() - interval '4 minutes'),
       (:tap, '192.168.1.1', '00:11:22:33:44:66', '192.168.1.50', '00:11:22:33:44:50', 'Reply', now() - interval '3 minutes'),
       (:tap, '192.168.1.1', '00:11:22:33:44:01', '192.168.1.50', '00:11:22:33:44:50', 'Reply', now() - interval '1 minute');
