<%
' Help desk single sign-on. Put this page behind your site's own login and give its address as the help
' desk's Remote Login URL. It sends the user your web server signed in (REMOTE_USER) on to the help desk,
' signed with the shared secret; fill in the user's e-mail address if your site knows it.
Dim sharedSecret, ssoUrl, username, email, parameters, hash
sharedSecret = "{$SHARED_SECRET}"
ssoUrl = "{$SSO_URL}"
username = Request.ServerVariables("REMOTE_USER")
email = ""
If username = "" Then
	Response.Status = "401 Unauthorized"
	Response.End
End If

Function Utf8Bytes(s)
	Utf8Bytes = Server.CreateObject("System.Text.UTF8Encoding").GetBytes_4(s)
End Function

Function Sha1Hex(s)
	Dim b, i
	b = Server.CreateObject("System.Security.Cryptography.SHA1Managed").ComputeHash_2(Utf8Bytes(s))
	For i = 1 To LenB(b)
		Sha1Hex = Sha1Hex & LCase(Right("0" & Hex(AscB(MidB(b, i, 1))), 2))
	Next
End Function

Function Base64(s)
	Dim el
	Set el = Server.CreateObject("MSXML2.DOMDocument").createElement("b64")
	el.dataType = "bin.base64"
	el.nodeTypedValue = Utf8Bytes(s)
	Base64 = Replace(Replace(el.Text, vbCr, ""), vbLf, "")
End Function

parameters = Base64("username=" & username & "&email=" & email)
hash = Sha1Hex(sharedSecret & "@@" & username & "@@" & email)
Response.Redirect ssoUrl & "&parameters=" & Server.URLEncode(parameters) & "&hash=" & hash
%>
