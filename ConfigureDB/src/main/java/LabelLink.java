/*
 * A label that acts as its own mouse listener: hovering shows a hand cursor, and clicking opens
 * the MySQL download page in the default browser. It reacts only after the caller registers it
 * with addMouseListener.
 */
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;

import javax.swing.JLabel;

class LabelLink extends JLabel implements MouseListener
{
    public LabelLink(String text)
    {
        super(text);
    }

    public void mousePressed(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) 
    {
        setCursor(new Cursor(Cursor.HAND_CURSOR));
    }
    
    public void mouseExited(MouseEvent e) {}

    public void mouseClicked(MouseEvent e) 
    {
    	Desktop desktop = Desktop.getDesktop();
    	try {
    	    // Failures such as an unsupported desktop are printed to stderr and otherwise ignored.
    	    desktop.browse(new URI("http://dev.mysql.com/downloads/mysql/"));
        } catch (Exception error) {
            System.err.println(error);
        }

    }
}
