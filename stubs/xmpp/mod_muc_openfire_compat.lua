-- The XMPP server stand-in for this project (stands in for Openfire): a Prosody MUC component
-- module for Smack 3.x / Openfire-era clients. It adds Openfire's room-config fields (so
-- Form.setAnswer finds them), enforces maxusers, and puts status 201 last in the creator's
-- presence (Smack 3.x keeps only the last <status>; Prosody sends 110 after 201).
local st = require "util.stanza";
local count = require "util.iterators".count;

module:hook("muc-config-form", function(event)
	local room, form = event.room, event.form;
	local owners = {};
	for jid in room:each_affiliation("owner") do owners[#owners+1] = jid; end
	table.sort(owners);
	table.insert(form, { name = "muc#roomconfig_roomowners", type = "jid-multi",
		label = "Room owners", value = owners });
	table.insert(form, { name = "muc#roomconfig_maxusers", type = "list-single",
		label = "Maximum number of occupants (0 = no limit)",
		options = { "10", "20", "30", "40", "50", "100", "200", "500", "0" },
		value = tostring(room._data.maxusers or 0) });
	table.insert(form, { name = "muc#roomconfig_enablelogging", type = "boolean",
		label = "Log room conversations", value = room._data.enablelogging or false });
	table.insert(form, { name = "x-muc#roomconfig_registration", type = "boolean",
		label = "Allow users to register with the room", value = room._data.registration ~= false });
	table.insert(form, { name = "muc#roomconfig_allowinvites", type = "boolean",
		label = "Allow occupants to invite others", value = room:get_allow_member_invites() });
end);

module:hook("muc-config-submitted/muc#roomconfig_roomowners", function(event)
	for _, jid in ipairs(event.value or {}) do -- adds owners; never demotes anyone
		if event.room:get_affiliation(jid) ~= "owner" then
			event.room:set_affiliation(true, jid, "owner");
		end
	end
end);
module:hook("muc-config-submitted/muc#roomconfig_maxusers", function(event)
	local n = tonumber(event.value);
	event.room._data.maxusers = (n and n > 0) and n or nil;
end);
module:hook("muc-config-submitted/muc#roomconfig_enablelogging", function(event)
	event.room._data.enablelogging = event.value or nil;
end);
module:hook("muc-config-submitted/x-muc#roomconfig_registration", function(event)
	event.room._data.registration = event.value;
end);
module:hook("muc-config-submitted/muc#roomconfig_allowinvites", function(event)
	event.room:set_allow_member_invites(event.value);
end);

module:hook("muc-occupant-pre-join", function(event)
	local room = event.room;
	local max = room._data.maxusers;
	if max and count(room:each_occupant()) >= max then
		local affiliation = room:get_affiliation(event.stanza.attr.from);
		if affiliation ~= "owner" and affiliation ~= "admin" then
			event.origin.send(st.error_reply(event.stanza, "cancel", "service-unavailable", "Room is full", room.jid));
			return true;
		end
	end
end, -20);

local room_mt = module:depends("muc").room_mt;
local route_stanza = room_mt.route_stanza;
function room_mt:route_stanza(stanza)
	local x = stanza.name == "presence" and stanza:get_child("x", "http://jabber.org/protocol/muc#user");
	if x then
		local created = false;
		x:maptags(function (tag)
			if tag.name == "status" and tag.attr.code == "201" then created = true; return nil; end
			return tag;
		end);
		if created then x:reset():tag("status", { code = "201" }):up(); end
	end
	return route_stanza(self, stanza);
end
function module.unload() room_mt.route_stanza = route_stanza; end
