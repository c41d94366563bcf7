/*
 * Shows a modal, fixed-size dialog around a ComputerSelector and hands the chosen computers to a
 * subclass through doModal. The constructor builds the OK and Cancel buttons, adds the selector
 * and shows the dialog itself, so creating an instance of a subclass is enough to open it. OK
 * closes the dialog only after doModal has run for a non-empty selection, while Cancel closes it
 * without calling doModal.
 */
package com.allarel.web.client;

import com.allarel.task.AgentsTarget;
import com.extjs.gxt.ui.client.Style;
import com.extjs.gxt.ui.client.event.ButtonEvent;
import com.extjs.gxt.ui.client.event.SelectionListener;
import com.extjs.gxt.ui.client.widget.Dialog;
import com.extjs.gxt.ui.client.widget.MessageBox;
import com.extjs.gxt.ui.client.widget.button.Button;
import com.extjs.gxt.ui.client.widget.layout.FitLayout;

public abstract class ComputerSelectorDialog extends Dialog
{
    public ComputerSelectorDialog()
    {
        setLayout( new FitLayout() );
        setHeadingHtml( AppGlobal.getConstants().select_computers() );
        setButtons( Dialog.OKCANCEL );

        setButtonAlign( Style.HorizontalAlignment.CENTER );
        Button okBtn = getButtonById( Dialog.OK );
        
        // Declared final so the OK listener below can read the selection when the button is
        // clicked rather than when the dialog is built.
        final ComputerSelector selector = new ComputerSelector();
        
        okBtn.addSelectionListener( new SelectionListener< ButtonEvent >() {
            @Override
            public void componentSelected( ButtonEvent ce){
                AgentsTarget selected  = selector.getSelectedComputers();
                
                // A null target and a target with no computers are treated the same way: the user
                // is warned and the dialog stays open for another try.
                if( selected == null || selected.getComputers().size() == 0 )
                {
                    MessageBox.alert( AppGlobal.getConstants().warning(),
                                      AppGlobal.getMessages().please_select_computers(),
                                      null );
                }
                else
                {
                    ComputerSelectorDialog.this.doModal( selected );
                    closeDialog();
                }                
            }
        } );

        Button cancelBtn = getButtonById( Dialog.CANCEL );
        cancelBtn.addSelectionListener( new SelectionListener< ButtonEvent >() {
            @Override
            public void componentSelected( ButtonEvent ce)
            {
                closeDialog();                
            }
        } );

        this.setSize( 700, 520 );
        this.setResizable( false );
        this.setModal( true );

        setScrollMode( Style.Scroll.AUTO );

        add( selector );

        this.show();
    }

    private void closeDialog()
    {
        this.hide();
    }

    public abstract void doModal( AgentsTarget target );
}
