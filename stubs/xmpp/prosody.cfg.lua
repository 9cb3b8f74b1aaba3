-- The XMPP server stand-in config for this project (stands in for Openfire): Prosody 0.12 for the
-- app's Smack 3.2.1 client. Loopback only, c2s without TLS, legacy jabber:iq:auth, no s2s or HTTP.
-- XmppStandIn (src/test) copies it to target/xmpp/ and fills in @DIR@ (that folder) and @PORT@.
run_as_root = true
data_path = "@DIR@/data"
pidfile = "@DIR@/prosody.pid"
plugin_paths = { "@DIR@/modules" }
certificates = "@DIR@/certs"          -- empty: no TLS offered
log = { info = "@DIR@/logs/prosody.log"; error = "@DIR@/logs/prosody.err" }
interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { @PORT@ }
c2s_require_encryption = false        -- app: SecurityMode.disabled + SASL off => jabber:iq:auth
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
modules_enabled = {
	"legacyauth"; "saslauth"; "roster"; "disco"; "private";
	"vcard";   -- plain vcard-temp storage, keeps the custom <roomid> field
	"offline"; "ping"; "time"; "version"; "lastactivity"; "posix";
	"openfire_conflict";
}
modules_disabled = { "s2s" }

-- The app's XMPP domain as the code has it (XmppConnectionUtils.SERVER_NAME).
VirtualHost "api.server.example"

Component "conference.api.server.example" "muc"
	modules_enabled = { "muc_openfire_compat" }
