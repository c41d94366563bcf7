<%@ page contentType="image/png" trimDirectiveWhitespaces="true" session="true"
%><%@ page import="nl.captcha.Captcha, javax.imageio.ImageIO"
%><%
    // Picture of a new captcha; FeedbackServlet checks the answer (j_captcha_response) against the
    // captcha kept in the session under Captcha.NAME.
    Captcha captcha = new Captcha.Builder(200, 50).addText().addBackground().addNoise().build();
    session.setAttribute(Captcha.NAME, captcha);
    response.setHeader("Cache-Control", "no-store");
    out.clear();
    out = pageContext.pushBody();
    ImageIO.write(captcha.getImage(), "png", response.getOutputStream());
%>
