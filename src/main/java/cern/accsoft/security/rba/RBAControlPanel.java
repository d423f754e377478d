/*
 * Modal Swing dialog that lists the application and master tokens held by an RBASubject and lets
 * the user view, renew or delete them. Showing the dialog calls refresh, which fills the tokens
 * list and the table model in the same order, so table row i always describes tokens.get(i). The
 * selection listener, the button handlers and the double-click handler all depend on that match.
 * Renewal sends the selected token to the server and stores the reply back in the subject, while
 * deletion clears the subject's slot of the same kind. Hiding the dialog drops the local list.
 */
package cern.accsoft.security.rba;

import cern.accsoft.security.rba.login.RequestParameter;
import cern.accsoft.security.rba.spi.login.ServerRequestImpl;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.codec.binary.Base64;

/**
 * RBA token control panel.
 * 
 * The controller has read/write access to the cached credentials of the given subject.
 * 
 */
public class RBAControlPanel extends JDialog implements ActionListener {

    private static final long serialVersionUID = 3666802806303896266L;

    private static final String TITLE = "RBA Control Panel";

    private static final DateFormat DATE_FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Column order must match the order of values in each row that refresh adds.
     */
    private static final String COLUMNS[] = { "Serial #", "Token Type", "Status", 
        "Expiration", "Renew Till" };

    /**
     * Source and destination of the tokens: refresh reads from it, and delete and renew write to
     * it.
     */
    private final RBASubject subj;

    private final JButton buClose = new JButton("Close");
    private final JButton buDelete = new JButton("Delete");
    private final JButton buRenew = new JButton("Renew");
    private final JButton buShow = new JButton("Show");

    private final DefaultTableModel model = new DefaultTableModel(COLUMNS, 0) {
        private static final long serialVersionUID = 2444665023043529555L;

        @Override
        public boolean isCellEditable(int row, int col){
            // table is read-only
            return false;
        }
    };
    private final JTable table = new JTable(this.model);

    /**
     * Kept index-aligned with the table model's rows; only refresh fills it.
     */
    private final List<RBAToken> tokens = new ArrayList<RBAToken>();
    private final JLabel header = new JLabel();

    /**
     * Create a control panel to manage RBA token(s).
     * 
     * @param owner
     *            dialog parent
     * @param subj
     *            user's RBA subject
     */
    public RBAControlPanel(Dialog owner, RBASubject subj) {
        super(owner, TITLE, true);
        this.subj = subj;
        init();
    }

    /**
     * Create a control panel to manage RBA token(s).
     * 
     * @param owner
     *            frame parent
     * @param subj
     *            user's RBA subject
     */
    public RBAControlPanel(Frame owner, RBASubject subj) {
        super(owner, TITLE, true);
        this.subj = subj;
        init();
    }

    /**
     * Adds functionality to refresh cached token list on show.
     */
    @Override
    public void setVisible(boolean visible) {
        // For a modal dialog super.setVisible(true) blocks until the dialog is hidden, so the list
        // must be loaded before that call.
        if (visible) {
            refresh();
        } else {
            this.tokens.clear();
        }
        super.setVisible(visible);
    }

    /**
     * Capture button clicks.
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == this.buClose) {
            setVisible(false);
        } else if (src == this.buShow) {
            showSelectedToken();
        } else if (src == this.buDelete) {
            RBAToken t = getSelectedToken();
            if (t != null) {
                // Clears the subject's slot for this token's kind, application or master, and then
                // reloads the table.
                if (t.getType().isApplication()) {
                    this.subj.clearAppToken();
                } else {
                    this.subj.clearMasterToken();
                }
                refresh();
            }
        } else if (src == this.buRenew) {
            renewSelectedToken();
        }
    }

    /**
     * Refresh dialog. Executed when dialog appears.
     */
    public void refresh() {
        // Rows and tokens are both emptied before refilling, so the index match holds even when no
        // token is found.
        this.model.setRowCount(0);
        this.tokens.clear();
        // The application token is added before the master token, which fixes their row order.
        RBAToken token = this.subj.getExpiredAppToken();
        RBAToken master = this.subj.getExpiredMasterToken();
        if (null != token) {
            this.tokens.add(token);
        }
        if (null != master) {
            this.tokens.add(master);
        }
        for (RBAToken t : this.tokens) {
            ExtraFields extra = t.getExtra();
            Date renewTill = (extra != null) ? extra.getRenewTill() : null;
            // The serial is masked to its low 32 bits before hex formatting, so a serial id of -1
            // shows as "0xffffffff".
            this.model.addRow(new Object[] { 
                // serial #
                "0x" + Long.toHexString(t.getSerialId() & 0xFFFFFFFFL),
                t.getType().name(), 
                t.isValid() ? "Valid" : "Invalid", 
                DATE_FMT.format(t.getEndTime()), 
                (renewTill == null) ? null : DATE_FMT.format(renewTill) });
        }
        // update UI
        int n = this.tokens.size();
        // Pluralizes the header: 1 gives "Found 1 RBA token:", while 0 or 2 gives "Found 0 RBA
        // tokens:" or "Found 2 RBA tokens:".
        this.header.setText("Found " + n + " RBA token" + ((n != 1) ? "s" : "") + ":");
        this.table.clearSelection();
        // With no rows there is nothing to select, so all action buttons are turned off.
        if (this.tokens.isEmpty()) {
            this.buShow.setEnabled(false);
            this.buDelete.setEnabled(false);
            this.buRenew.setEnabled(false);
        } else {
            // Selecting the first row fires the selection listener, which sets the buttons for
            // that token.
            this.table.setRowSelectionInterval(0, 0);
        }
    }

    private void init() {
        // Closing via the window frame only hides the dialog, which also passes through
        // setVisible(false).
        setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        setResizable(true);
        getRootPane().setDefaultButton(this.buClose);
        this.buClose.addActionListener(this);
        this.buDelete.addActionListener(this);
        this.buRenew.addActionListener(this);
        this.buShow.addActionListener(this);
        ListSelectionModel selectionModel = this.table.getSelectionModel();
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        selectionModel.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Acts only on the final selection event, not while the user is still dragging.
                if (!e.getValueIsAdjusting()) {
                    int i = table.getSelectedRow();
                    if ((i >= 0) && (i < tokens.size())) {
                        RBAToken t = tokens.get(i);
                        buShow.setEnabled(true);
                        buDelete.setEnabled(true);
                        ExtraFields extra = t.getExtra();
                        Date renew = (extra != null) ? extra.getRenewTill() : null;
                        // Renew is allowed only for a valid token whose renew-till date exists and
                        // has not yet passed.
                        buRenew.setEnabled(t.isValid() && (renew != null) && 
                                (renew.getTime() >= System.currentTimeMillis()));
                    } else {
                        buShow.setEnabled(false);
                        buDelete.setEnabled(false);
                        buRenew.setEnabled(false);
                    }
                }
            }
        });
        // capture double clicks
        this.table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // A double left-click does the same as the Show button.
                if ((e.getClickCount() > 1) && (e.getButton() == MouseEvent.BUTTON1)) {
                    showSelectedToken();
                }
            }
        });
        JScrollPane scroll = new JScrollPane(this.table);
        scroll.setPreferredSize(new Dimension(400, 100));

        // complete layout
        getContentPane().setLayout(new GridBagLayout());
        getContentPane().add(this.header, 
            new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(12, 12, 3, 12), 0, 0));
        // The table spans rows 1 to 4 of column 0 and takes all extra space, while the buttons
        // stack in column 1.
        getContentPane().add(scroll, 
            new GridBagConstraints(0, 1, 1, 4, 1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(3, 12, 12, 6), 0, 100));
        getContentPane().add(this.buShow, 
            new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, 
            GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 12), 0, 0));
        getContentPane().add(this.buRenew, 
            new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, 
            GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 12), 0, 0));
        getContentPane().add(this.buDelete, 
            new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, 
            GridBagConstraints.HORIZONTAL, new Insets(3, 6, 3, 12), 0, 0));
        // The Close button's vertical weight of 1.0 and its SOUTH anchor push it to the bottom of
        // the button column.
        getContentPane().add(this.buClose, 
            new GridBagConstraints(1, 4, 1, 1, 0.0, 1.0, GridBagConstraints.SOUTH, 
            GridBagConstraints.HORIZONTAL, new Insets(3, 6, 12, 12), 0, 0));

        // tune window
        pack();
        // Centers the dialog on the screen; this runs after pack because only then is the dialog's
        // size known.
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
    }
    
    private RBAToken getSelectedToken() {
        int i = this.table.getSelectedRow();
        return (i >= 0 && i < this.tokens.size()) ? this.tokens.get(i) : null;
    }
    
    /**
     * Asks the server for a new token in place of the selected one, as the SSO login module does: the token is the
     * origin, for its application and its lifetime.
     */
    private void renewSelectedToken() {
        RBAToken t = getSelectedToken();
        if (t != null) {
            Map<RequestParameter, Object> params = new LinkedHashMap<RequestParameter, Object>();
            params.put(RequestParameter.TOKEN_FORMAT, TokenFormat.COMBINED.name());
            params.put(RequestParameter.APPLICATION, t.getApplication().getName());
            // Lifetime is sent in minutes: a token authenticated 8 hours before its end time gives
            // 28,800,000 ms / 60000 = 480.
            params.put(RequestParameter.LIFETIME, (t.getEndTime().getTime() - t.getAuthTime().getTime()) / 60000L);
            // The whole selected token, Base64-encoded, is sent as the origin of the request.
            params.put(RequestParameter.ORIGIN, Base64.encodeBase64(t.getEncoded()));
            try {
                byte[] response = new ServerRequestImpl().requestServer(params);
                RBAToken renewed = new RBAToken(TokenFormat.COMBINED, Base64.decodeBase64(response));
                // The reply is stored by its own type, so it replaces whichever slot of the
                // subject matches that type.
                if (renewed.getType().isApplication()) {
                    this.subj.setAppToken(renewed);
                } else {
                    this.subj.setMasterToken(renewed);
                }
                refresh();
            } catch (Exception ex) {
                // Any failure is reported in an error dialog, and the subject and the table stay
                // unchanged.
                JOptionPane.showMessageDialog(this, "Can't renew the token: " + ex.getMessage(), "RBA Token Renewal",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    private void showSelectedToken() {
        RBAToken t = getSelectedToken();
        if (t != null) {
            StringBuilder details = new StringBuilder(t.toString());
            // Breaks the text into 64-character lines. Each insert shifts the rest by one, hence
            // the step of 65; text of 130 characters gets breaks at 64 and 129, giving lines of
            // 64, 64 and 2 characters.
            for (int i = 64; i < details.length(); i += 65) {
                details.insert(i, '\n');
            }
            JOptionPane.showMessageDialog(this, details, "RBA Token Details",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

}
