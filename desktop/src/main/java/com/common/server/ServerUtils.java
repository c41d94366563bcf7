/*
 * Builds localized error text from server bundle keys, makes numeric passwords, rounds doubles,
 * styles JFreeChart pie and bar charts for a request's locale, and picks link text for markup.
 * Every method is static and keeps no state. The chart methods expect a PiePlot3D, or a category
 * plot with a BarRenderer3D and a NumberAxis range axis.
 */
package com.common.server;

import com.common.utils.StringUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.math.BigDecimal;
import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer3D;

public class ServerUtils {
    /**
     * Create an error message.
     */
    public static String createErrorMessage(String message, String var, String type) {
        // Both parts go through ServerBundle, so missing keys show as their own text: type Error
        // and key Not_Found with var x give "Error : Not Found (x)".
        return ServerBundle.getMessage(type) + " : " + ServerBundle.getMessage(message) + " (" + var + ")";
    }

    /**
     * Create an error message.
     */
    public static String createErrorMessage(String message, String type) {
        return ServerBundle.getMessage(type) + " : " + ServerBundle.getMessage(message);
    }

    public static String createErrorMessage(String message) {
        return ServerBundle.getMessage(message);
    }

    /**
     * Six decimal digits from SecureRandom, such as 049173; leading zeros are kept, giving one
     * million possible values.
     */
    public static String generateRandomPassword() {
        StringBuffer buf = new StringBuffer();
        SecureRandom random = new SecureRandom();

        for (int i = 0; i < 6; i++) {
            buf.append(random.nextInt(10));
        }

        return buf.toString();
    }

    /**
     * new BigDecimal(double) keeps the exact binary value, so 2.675, which is stored just below
     * itself, rounds to 2.67 with half-up at scale 2. roundingMode takes BigDecimal's integer
     * ROUND_ constants.
     */
    public static double round(double value, int scale, int roundingMode) {
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(scale, roundingMode);
        double d = bd.doubleValue();
        bd = null;

        return d;
    }

    /**
     * Use a Chinese font for the plot's axis labels.
     */
    public static void setChineseFontForPlot(CategoryPlot plot) {
        // Sets the same font on both the label and the tick labels of the domain and range axes;
        // the XYPlot overload below does the same for XY charts.
        plot.getDomainAxis().setTickLabelFont(new Font("\ufffd\ufffd\ufffd\ufffd",12,12));
        plot.getDomainAxis().setLabelFont(new Font("\ufffd\ufffd\ufffd\ufffd",12,12));
        plot.getRangeAxis().setLabelFont(new Font("\ufffd\ufffd\ufffd\ufffd",12,12));
        plot.getRangeAxis().setTickLabelFont(new Font("\ufffd\ufffd\ufffd\ufffd",12,12));
    }

    public static void setChineseFontForPlot(XYPlot plot) {
        plot.getDomainAxis().setTickLabelFont(new Font("\ufffd\ufffd\ufffd\ufffd",12,12));
        plot.getDomainAxis().setLabelFont(new Font("\ufffd\ufffd\ufffd\ufffd",12,12));
        plot.getRangeAxis().setLabelFont(new Font("\ufffd\ufffd\ufffd\ufffd",12,12));
        plot.getRangeAxis().setTickLabelFont(new Font("\ufffd\ufffd\ufffd\ufffd",12,12));
    }

    /**
     * The chart's plot must be a PiePlot3D, or the cast throws ClassCastException. A null label
     * generator removes the section labels, and the 0.65 foreground alpha makes the slices partly
     * transparent.
     */
    public static void configurePieChart(JFreeChart chart, HttpServletRequest request) {
        chart.setBackgroundImageAlpha(0.0F);
        chart.setTextAntiAlias(false);
        chart.setBorderVisible(false);
        PiePlot3D plot = (PiePlot3D)chart.getPlot();
        // No_Data is looked up in the request's locale; if the key is absent, it shows as "No
        // Data".
        plot.setNoDataMessage(ServerBundle.getMessage(request, "No_Data"));
        plot.setLabelGenerator(null);
        plot.setBackgroundAlpha(0.0F);
        plot.setForegroundAlpha(0.65F);
        plot.setOutlineVisible(false);
        plot.setCircular(false, true);
    }

    /**
     * Chinese fonts apply when the request's language is zh. A non-null paints array swaps in a
     * CustomRenderer built from it; otherwise the plot's existing renderer must already be a
     * BarRenderer3D.
     */
    public static void configureBarChart(JFreeChart chart, Paint[] paints, HttpServletRequest request, int size) {
        boolean isChinese = ServerBundle.isChiniese(request);
        CategoryPlot plot = chart.getCategoryPlot();
        if(isChinese) {
            setChineseFontForPlot(plot);
        }
        plot.setBackgroundPaint(Color.WHITE);

        BarRenderer3D renderer = null;
        if (paints != null) {
            renderer = new CustomRenderer(paints);
        }
        else {
            renderer = (BarRenderer3D) plot.getRenderer();
        }

        // Caps bar width as a fraction of the axis: 0.125 for fewer than 8 bars, otherwise 1/size,
        // so 10 bars give 0.1. Both rules give 0.125 at 8 bars, so the width does not jump there.
        if (size < 8) {
            renderer.setMaximumBarWidth(0.125);
        }
        else {
            renderer.setMaximumBarWidth(1D/size);
        }
        plot.setRenderer(renderer);
        plot.setRangeGridlinePaint(Color.GRAY);
        renderer.setDrawBarOutline(false);
        chart.setBorderVisible(false);
        chart.setBackgroundImageAlpha(0.0f);
        plot.setNoDataMessage(ServerBundle.getMessage(request, "No_Data"));
        plot.setNoDataMessagePaint(Color.GRAY);
        // The range axis must be a NumberAxis; integer tick units keep count charts free of
        // fractional ticks.
        NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
    }

    /**
     * Chooses what replaceString puts in place of token: the bare url when the markup already
     * holds href="token" or lacks <a token, and a leading-space href="url" when it holds <a token.
     * Matching runs on a lower-cased copy of the text, so the first two cases are found only for a
     * token with no upper-case letters.
     */
    public static String replaceURL(String text, String token, String url) {
        String small = text.toLowerCase();
        int pos = small.indexOf("href=\"" + token + "\"");
        if (pos >= 0) {
            return StringUtils.replaceString(text, token, url);
        }

        if (small.indexOf("<a " + token) >= 0) {
            return StringUtils.replaceString(text, token, " href=\"" + url + "\"");
        }

        return StringUtils.replaceString(text, token, url);
    }
}
