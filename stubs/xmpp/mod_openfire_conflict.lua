-- The XMPP server stand-in for this project (stands in for Openfire): a Prosody VirtualHost module
-- that closes a replaced session with a bare <conflict/> (no <text>), as Openfire does; Smack 3.x
-- reports the last child, and the app expects "stream:error (conflict)".
module:hook("pre-session-close", function(event)
	local reason = event.reason;
	if type(reason) == "table" and reason.condition == "conflict" then
		event.reason = "conflict";
	end
end);
