<?php
// Help desk single sign-on. Put this page behind your site's own login and give its address as the help
// desk's Remote Login URL. It sends the user your web server signed in (REMOTE_USER) on to the help desk,
// signed with the shared secret; fill in the user's e-mail address if your site knows it.
$sharedSecret = '{$SHARED_SECRET}';
$ssoUrl = '{$SSO_URL}';
$username = isset($_SERVER['REMOTE_USER']) ? $_SERVER['REMOTE_USER'] : '';
$email = '';
if (!$username) {
    http_response_code(401);
    exit;
}
$parameters = base64_encode('username=' . $username . '&email=' . $email);
$hash = sha1($sharedSecret . '@@' . $username . '@@' . $email);
header('Location: ' . $ssoUrl . '&parameters=' . urlencode($parameters) . '&hash=' . $hash);
