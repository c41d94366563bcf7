/*
 * Builds a read-only view of one hard disk: a name, manufacturer and status table, then a section
 * with one block per partition. Each partition block shows its name, file system and size. It then
 * asks the main service to store the partition as chart data under a fresh ID, and on success
 * appends an image whose URL refers to that ID. Blocks are stacked in the order they are added,
 * with dashed rules between partitions.
 */
package com.allarel.web.client.inventory;

import com.common.client.ui.LogoutCallback;
import com.allarel.inventory.HardDisk;
import com.allarel.inventory.Partition;
import com.allarel.web.client.AppGlobal;
import com.allarel.web.client.MainServiceAsync;
import com.allarel.web.client.ServiceProvider;
import com.allarel.web.client.chart.ChartIDGenerator;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.Html;
import com.extjs.gxt.ui.client.widget.layout.RowLayout;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.util.Iterator;

public class HarddiskPanel extends ContentPanel {
    private HardDisk _hardDisk;
    private ChartIDGenerator _idGenerator;

    public HarddiskPanel(HardDisk hardDisk) {
        this.removeAll();

        this.setWidth("800px");
        this.setBodyStyle("padding:10px");
        _hardDisk = hardDisk;
        _idGenerator = new ChartIDGenerator();

        setHeaderVisible(false);
        setLayout(new RowLayout());
        // The header table comes before the partition section because RowLayout stacks children in
        // the order they are added.
        createHeadInfo();

        createParititonInfo();

        layout();
    }

    /**
     * Removes the header and borders so nested panels look like plain tables inside the outer
     * panel.
     */
    private void clearPanelRound(ContentPanel panel) {
        panel.setBodyBorder(false);
        panel.setHeaderVisible(false);
        panel.setBorders(false);
    }

    private void createHeadInfo() {
        ContentPanel panel = new ContentPanel();
        // Three columns give each row a label, a colon and a value.
        TableLayout tl = new TableLayout(3);
        tl.setCellSpacing(10);
        tl.setWidth("100%");

        panel.setLayout(tl);

        clearPanelRound(panel);

        panel.add(new Label(AppGlobal.getString("name")));
        panel.add(new Label(":"));
        panel.add(new Label(_hardDisk.getName()));

        panel.add(new Label(AppGlobal.getString("manufacturer")));
        panel.add(new Label(":"));
        // A disk without MANUFACTURER or STATUS (e.g. from a Linux agent) shows an empty value.
        panel.add(new Label(_hardDisk.getProperty("MANUFACTURER") == null ? "" : _hardDisk.getProperty("MANUFACTURER").toString()));

        panel.add(new Label(AppGlobal.getString("status")));
        panel.add(new Label(":"));
        panel.add(new Label(_hardDisk.getProperty("STATUS") == null ? "" : _hardDisk.getProperty("STATUS").toString()));

        add(panel);
    }

    private void createParititonInfo() {
        ContentPanel partitionPanel = createPartitionPanel();

        add(partitionPanel);
    }

    private ContentPanel createPartitionPanel() {
        ContentPanel partitionPanel = new ContentPanel();

        partitionPanel.setLayout(new RowLayout());

        // No space is added after the constant text. With 2 partitions, the heading is that text
        // followed directly by "2 Partitions".
        partitionPanel.setHeadingHtml(
                AppGlobal.getConstants().logical_disk_partitions() +
                _hardDisk.getPartitions().size() + " Partitions");

        partitionPanel.setWidth("100%");

        // This is a raw iterator and each element is cast to Partition, so any other element type
        // throws ClassCastException.
        Iterator iterator = _hardDisk.getPartitions().iterator();
        while (iterator.hasNext()) {
            Partition p = (Partition) iterator.next();
            partitionPanel.add(createPartitionDetailInfo(p));
            // Dashed rules appear only between partitions: 3 partitions get 2 rules, and 0
            // partitions leave only the heading.
            if (iterator.hasNext()) {
                Html html = new Html();
                html.setHtml(
                        "<hr style=\"border:1px dashed; height:1px\" />");
                partitionPanel.add(html);
            }
        }

        return partitionPanel;
    }

    private ContentPanel createPartitionDetailInfo(Partition p) {
        ContentPanel panel = new ContentPanel();

        panel.setLayout(new RowLayout());
        panel.setHeaderVisible(false);
        panel.setBorders(false);
        panel.setBodyBorder(false);

        ContentPanel descriptPanel = new ContentPanel();

        TableLayout tl = new TableLayout(3);
        tl.setCellSpacing(10);

        descriptPanel.setLayout(tl);
        clearPanelRound(descriptPanel);

        descriptPanel.add(new Label(AppGlobal.getString("name")));
        descriptPanel.add(new Label(":"));
        descriptPanel.add(new Label(p.getName()));

        descriptPanel.add(new Label(AppGlobal.getString("file_system")));
        descriptPanel.add(new Label(":"));
        descriptPanel.add(new Label(p.getFileSystem()));

        descriptPanel.add(new Label(AppGlobal.getString("total_space")));
        descriptPanel.add(new Label(":"));
        // The size is shown as it is, followed by the gb label; no unit conversion happens here.
        descriptPanel.add(new Label(p.getSize() + " " + AppGlobal.getString("gb")));

        panel.add(descriptPanel);

        // The chart is appended after the text table, so it appears below it once loaded.
        addChartImageByFillIt(p, panel);

        return panel;
    }

    /**
     * Each call draws a new ID from the panel's generator. The Boolean result is not checked, so
     * the image is added whenever doSuccess runs. Responses arrive asynchronously, but each image
     * goes into its own partition's panel.
     */
    private void addChartImageByFillIt(Partition p,
                                       final ContentPanel contentPanel) {
        final String chartDataID = _idGenerator.getNextChartDataID();
        MainServiceAsync msa = ServiceProvider.getInstance().getMainService();

        msa.setChartData(chartDataID, p, new LogoutCallback<Boolean>() {
            public void doSuccess(Boolean b) {
                StringBuffer imageUrl = new StringBuffer();
                imageUrl.append(GWT.getHostPageBaseURL()).append("ChartViewer.hd").append("?");
                imageUrl.append("chartType=").append(1).append("&");
                imageUrl.append("chartDataSourceType=").append("partition").append("&");
                imageUrl.append("chartDataID=").append(chartDataID);

                Image image = new Image();
                image.setUrl(imageUrl.toString());

                contentPanel.add(image);

                // Needed because the image is added after the panel's first layout.
                contentPanel.layout();
            }
        });
    }
}
