// The ticket description and comment iframes (TicketDetailBasicPanel, TicketCommentItemPanel) call this on load
// to take their content's height.
function resizeIframe(iframe) {
    iframe.style.height = iframe.contentWindow.document.body.scrollHeight + "px";
}
