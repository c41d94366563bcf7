/*
 * A GXT container that lists firewall ports in a grid and builds a window for adding a port. The
 * constructor wires the grid to a paging loader and wraps it in a header-less panel, but no rows
 * are fetched until loadGridData runs. Each load asks the main service for ports, and a reader
 * turns every FWPort into a FirewallPortModel for the grid's store. The add window validates its
 * form, sends the new FWPort to the service, and on a true result closes and reloads the same
 * loader. getSelectedPort reads the grid's current selection.
 */
package com.allarel.web.client;

import com.common.client.ui.LogoutCallback;
import com.common.client.ui.UIUtils;
import com.allarel.web.client.inventory.model.FirewallPortModel;
import com.allarel.web.client.search.PagingReader;
import com.allarel.web.common.FWPort;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.data.BasePagingLoader;
import com.extjs.gxt.ui.client.data.PagingLoadResult;
import com.extjs.gxt.ui.client.data.RpcProxy;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.store.ListStore;
import com.extjs.gxt.ui.client.widget.ContentPanel;
import com.extjs.gxt.ui.client.widget.LayoutContainer;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.Window;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.form.LabelField;
import com.extjs.gxt.ui.client.widget.form.NumberField;
import com.extjs.gxt.ui.client.widget.form.Radio;
import com.extjs.gxt.ui.client.widget.form.RadioGroup;
import com.extjs.gxt.ui.client.widget.form.TextArea;
import com.extjs.gxt.ui.client.widget.form.TextField;
import com.extjs.gxt.ui.client.widget.grid.ColumnConfig;
import com.extjs.gxt.ui.client.widget.grid.ColumnModel;
import com.extjs.gxt.ui.client.widget.grid.Grid;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;
import com.extjs.gxt.ui.client.widget.layout.TableLayout;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CustomizeFirewallPortPanel extends LayoutContainer {
    private ContentPanel _gridPanel = new ContentPanel();
    private Grid<FirewallPortModel> _grid;
    /**
     * Created in initGrid; the grid's store is bound to it, so each load replaces the rows shown.
     */
    private BasePagingLoader<PagingLoadResult<FirewallPortModel>> _loader;

    public CustomizeFirewallPortPanel() {
        setScrollMode(Style.Scroll.AUTO);
        setLayout(new FitLayout());
        // init must come first so _grid exists and already sits inside _gridPanel before the panel
        // is added and laid out.
        init();
        add(_gridPanel);
        layout();
    }

    public void loadGridData() {
        // Called by the owner for the first fill and again after a successful add to show the new
        // port.
        _loader.load();
    }

    private void initGridPanel() {
        _gridPanel.setHeaderVisible(false);
        _gridPanel.setLayout(new FitLayout());
        _gridPanel.add(_grid);
    }

    public FirewallPortModel getSelectedPort() {
        return _grid.getSelectionModel().getSelectedItem();
    }

    private void init() {
        initGrid();
        initGridPanel();
    }

    private void initGrid() {
        List<ColumnConfig> configs = new ArrayList<ColumnConfig>();
        // The first argument is the model property each column reads; "description" is also named
        // below as the auto-expand column, so the two strings must match.
        configs.add(new ColumnConfig("port", AppGlobal.getConstants().port(), 100));
        configs.add(new ColumnConfig("name", AppGlobal.getConstants().port_name(), 100));
        configs.add(new ColumnConfig("protocol", AppGlobal.getConstants().protocol(), 100));
        configs.add(new ColumnConfig("description", AppGlobal.getConstants().description(), 300));
        ColumnModel cm = new ColumnModel(configs);

        RpcProxy<PagingLoadResult<FWPort>> proxy =
                new RpcProxy<PagingLoadResult<FWPort>>() {
                    @Override
                    protected void load(Object o,
                                        final AsyncCallback<PagingLoadResult<FWPort>> pagingLoadResultAsyncCallback) {
                        // The loader's config object is ignored and both paging arguments are
                        // null, so the result does not depend on page or offset. Only success is
                        // forwarded to the loader; failures go to LogoutCallback's own handling.
                        ServiceProvider.getInstance().getMainService().getFirewallPorts(null, null,
                                new LogoutCallback<PagingLoadResult<FWPort>>() {
                                    @Override
                                    public void doSuccess(PagingLoadResult<FWPort> fwPortPagingLoadResult) {
                                        pagingLoadResultAsyncCallback.onSuccess(fwPortPagingLoadResult);
                                    }
                                });
                    }
                };
        // The reader maps each item of the result to a FirewallPortModel; the cast relies on every
        // item being an FWPort, as the proxy's result type declares.
        _loader = new BasePagingLoader<PagingLoadResult<FirewallPortModel>>(proxy, new PagingReader<FirewallPortModel>() {
            @Override
            public FirewallPortModel getModelByObject(Serializable obj) {
                return new FirewallPortModel((FWPort) obj);
            }
        });

        // Binding the store to the loader makes every completed load replace the store's contents.
        ListStore<FirewallPortModel> store =
                new ListStore<FirewallPortModel>(_loader);
        _grid = new Grid<FirewallPortModel>(store, cm);
        _grid.setLoadMask(true);
        _grid.setAutoExpandColumn("description");
        _grid.setStripeRows(true);
    }


    /**
     * A new 400x300 window is built on each call and returned unshown; the caller must show it.
     * Both button listeners capture this window, so hide acts on the right instance.
     */
    public Window createAddPortDialog() {
        final Window w = new Window();
        w.setHeadingHtml(AppGlobal.getConstants().add_port());
        w.setLayout(new FitLayout());
        w.setSize(400, 300);
        final AddPortPanel panel = new AddPortPanel();
        w.add(panel);

        w.setButtonAlign(Style.HorizontalAlignment.CENTER);
        w.addButton(new Button(AppGlobal.getConstants().ok(), new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent event) {
                // If the name or port is missing nothing is sent and the window stays open.
                if (!panel.checkField())
                    return;

                FWPort addPort = panel.getPort();
                ServiceProvider.getInstance().getMainService().addFirewallPort(addPort, new LogoutCallback<Boolean>() {
                    @Override
                    public void doFailure(Throwable throwable) {
                        // A duplicate port is recognised only by the failure's message being
                        // exactly "exist"; any other failure gets the generic failed-to-add alert.
                        if ("exist".equals(throwable.getMessage())) {
                            MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getMessages().port_exists(), null);
                        } else {
                            MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getConstants().failed_to_add(), null);
                        }
                    }

                    @Override
                    public void doSuccess(Boolean aBoolean) {
                        // Only true closes the window and reloads the grid; false leaves the
                        // window open with the entered values kept.
                        if (aBoolean) {
                            w.hide();
                            loadGridData();
                        } else {
                            MessageBox.alert(AppGlobal.getConstants().failure(), AppGlobal.getConstants().failed_to_add(), null);
                        }
                    }
                });
            }
        }));
        w.addButton(new Button(AppGlobal.getConstants().cancel(), new SelectionListener<ButtonEvent>() {
            @Override
            public void componentSelected(ButtonEvent event) {
                w.hide();
            }
        }));

        return w;
    }

    /**
     * The form for one new port; getPort reads its fields into an FWPort after checkField has
     * passed.
     */
    private static class AddPortPanel extends ContentPanel {
        private TextField<String> _nameField = new TextField<String>();
        private NumberField _portField = new NumberField();
        private RadioGroup _protocolField = new RadioGroup();
        private Radio _udpRadio;
        private Radio _tcpRadio;
        private TextArea _descriptionField = new TextArea();

        public AddPortPanel() {
            setHeaderVisible(false);
            // With two columns each LabelField lands in the left cell and the field added right
            // after it in the right cell, so the add order below must stay label, then field.
            TableLayout tableLayout = new TableLayout(2);
            tableLayout.setCellSpacing(8);
            setLayout(tableLayout);

            add(new LabelField(AppGlobal.getConstants().port_name() + ":"));
            _nameField.setFieldLabel(AppGlobal.getConstants().port_name());
            _nameField.setAllowBlank(false);
            _nameField.setWidth(200);
            add(_nameField);

            add(new LabelField(AppGlobal.getConstants().port() + ":"));
            _portField.setFieldLabel(AppGlobal.getConstants().port());
            _portField.setAllowBlank(false);
            // These three settings limit input to non-negative whole numbers, and the Integer
            // editor makes getValue return an Integer, which getPort casts directly.
            _portField.setAllowDecimals(false);
            _portField.setAllowNegative(false);
            _portField.setPropertyEditorType(Integer.class);
            _portField.setWidth(200);
            add(_portField);

            add(new LabelField(AppGlobal.getConstants().protocol() + ":"));
            _protocolField.setFieldLabel(AppGlobal.getConstants().protocol());
            _udpRadio = new Radio();
            _udpRadio.setBoxLabel("UDP");
            _tcpRadio = new Radio();
            _tcpRadio.setBoxLabel("TCP");
            // TCP starts selected, so a fresh form submits TCP unless the user picks UDP.
            _tcpRadio.setValue(true);
            _protocolField.add(_udpRadio);
            _protocolField.add(_tcpRadio);
            add(_protocolField);

            add(new LabelField(AppGlobal.getConstants().description() + ":"));
            _descriptionField.setFieldLabel(AppGlobal.getConstants().description());
            _descriptionField.setWidth(200);
            add(_descriptionField);

            setScrollMode(Style.Scroll.AUTO);
        }

        public boolean checkField() {
            // Description is optional; only name and port must be non-null.
            return _nameField.getValue() != null &&
                    _portField.getValue() != null;
        }

        private FWPort getPort() {
            FWPort port = new FWPort();
            // Name and description are stored trimmed and non-null, per the helper's name.
            port.setName(UIUtils.getNonNullTrimmedValue(_nameField));
            port.setPort((Integer) _portField.getValue());
            // The check compares the selected radio by identity: picking UDP gives "UDP", while
            // TCP or no selection gives "TCP".
            port.setProtocal(_protocolField.getValue() == _udpRadio ? "UDP" : "TCP");
            port.setPortDescription(UIUtils.getNonNullTrimmedValue(_descriptionField));
            return port;
        }
    }
}
