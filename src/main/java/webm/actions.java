/*
 * Keeps a local directory tree under a base directory in step with web zones on a remote server,
 * talking to it over a raw socket protocol and driving a desktop window. Each user request becomes
 * an integer action code; requestAction and startThread hand it to run(), which dispatches to
 * check-out, check-in, get-zone, status refresh, authentication, logout or a finishing step, and
 * after every transfer a finishing step runs a second, non-copying checkout pass that records
 * timestamps and refreshes zone status. Most exchanges open a new connection, send AUTH (plus
 * AUTH1 on newer server builds) and then replace the user id with a digest of the password and the
 * server's challenge before the real command. Fields such as pendingAction, running, paused,
 * worker, success, selection and the zone arrays are shared between UI callbacks and the worker
 * thread, and setMode keeps button labels and enablement matched to the current phase.
 */
package webm;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

/**
 * Synchronizes local and server web zone directories.
 *
 * Checkout identifies differences and then copies files from server
 * to local drive.
 *
 * Checkin identifies differences and then copies files from local
 * drive to server.
 */
public class actions implements Runnable {

    /**
     * Client build number: checkUpgrade parses it and compares it with the integer read from the
     * server's version.txt, and it is the last part of versionTag shown in the About box.
     */
    String version = "66";
    String versionTag = "V1R6M6." + version;
    /**
     * Default TCP port; openConnection overwrites it when the server string carries ":port", and
     * the new value then stays for every later connection.
     */
    int port = 43808;
    /**
     * Server builds above this value get the second AUTH1 stage, a LOGIN after the zone list, and
     * a logout on shutdown.
     */
    int baseBuild = 64;
    /**
     * Starts equal to baseBuild, so AUTH1 is not sent until a ZONES reply has reported a newer
     * build.
     */
    int serverBuild = baseBuild;
    /**
     * Lowest server build (baseBuild + 3) that is asked for GETERR session errors and GETSSN
     * session keys; older builds get neither request.
     */
    int errorBuild = baseBuild + 3;
    String hsmPath = "";
    String hsmServer = "";
    /**
     * Last status text from the server or a local check; updateZoneStatus treats a leading "*" as
     * a failure marker.
     */
    String error = "";
    String user = "";
    String password = "";
    /**
     * Digest from computeDigest, recomputed after each AUTH; it replaces the user id on the
     * request handler for the commands that follow.
     */
    String sessionCode = "";
    SHAinfo sha = new SHAinfo();
    String lastUser = "";
    /**
     * Key from GETSSN, sent with CHKIN, CHKOUT and GETERR; stays "" on servers below errorBuild.
     */
    String sessionKey = "";
    /**
     * Selected zone list item: one marker character followed by "site - zone"; getSite and getZone
     * parse it.
     */
    String selection = "";
    /**
     * Zone state from the last STAT reply, as labelled in confirmConflict: 0 checked in, 1 checked
     * out, 2 check-in in progress, 3 check-out in progress, 4 server state file suspect.
     */
    int stateCode = 0;
    boolean serverUnavailable = false;
    /**
     * Set by onNextServer so the next loadServerList reads next_server and next_basedir from
     * webmst.ini.
     */
    boolean nextServerPending = false;
    NewFrame1 frame = null;
    auth_frame authFrame = null;
    warn_frame warnFrame = null;
    upgd_frame upgradeFrame = null;
    upgd_frame upgradeDoneFrame = null;
    String baseDir = "c:/websites";
    String server = "";
    String pendingUser = "";
    String pendingPass = "";
    String command = "";
    /**
     * Raw zone list text from the last rebuild; fetchZones skips rebuilding the arrays when a new
     * reply matches it.
     */
    String lastZones = "";
    /**
     * Parallel arrays indexed by zone list line: display text with marker, the 30-character site
     * field, and the owner shown in the window title.
     */
    String zoneItems[];
    String zoneSites[];
    String zoneOwners[];
    String defaultSite = "";
    String defaultZone = "";
    boolean upgradeEnabled = false;
    boolean forceUpgrade = false;
    URL serverUrl = null;
    Tinifile localIni = null;
    Tinifile serverIni = null;
    filer filer = null;
    Thread worker = null;
    /**
     * Action code of the job in progress, 0 when idle; run() maps 1..13 to check-out, check-in,
     * authenticate, status, cancel check-in, reset, cancel check-out, logout, finish check-in,
     * finish check-out, connect, restart authentication and get zone.
     */
    int pendingAction = 0;
    /**
     * Number of zone list lines read before the terminating line; loops over zoneItems stop here.
     */
    int zoneCount = 0;
    boolean paused = false;
    boolean running = false;
    boolean filesDone = false;
    /**
     * Set when a zone list rebuild added at least one item, cleared on zone list failures; run()
     * and startOrPause pick setMode 0 or 9 from it.
     */
    boolean success = false;
    boolean verbose = true;
    /**
     * True during the first start of the application; while set, log lines go to logBuffer instead
     * of the window, and in command mode run() exits after its first job.
     */
    boolean firstRun = true;
    /**
     * Log lines held while the log is hidden or during the first run, trimmed to about 5000
     * characters; onToggleLog replays it.
     */
    String logBuffer = "";
    /**
     * Makes check-in behave as a refresh (CHKIN1 and "Refresh" wording) for one run even when the
     * refresh checkbox is clear.
     */
    boolean forceRefresh = false;
    boolean autoStart = true;
    boolean upgradeChecked = false;
    Webmaster owner = null;
    String sessionToken = "";
    int zoneEntryCount = 0;
    /**
     * Action carried over from a previous instance; run() retries it once after the current job
     * finishes.
     */
    int queuedAction = 0;
    /**
     * Accumulated errors from appendError; a non-empty value makes init show the window without
     * connecting.
     */
    String errorLog = "";
    /**
     * "./"-prefixed path extracted from the last server error; checkoutSession uses it to flag
     * list entries after the failing file.
     */
    String lastErrorText = "";
    /**
     * Final dirlist from the last check-in or receiving check-out, searched when locating
     * lastErrorText.
     */
    String finalDirlist = "";
    boolean resizeAuthFields = true;
    int authState = 0;

    /**
     * This constructor prompts for user info
     */
    public actions(Webmaster owner) {
        // Fresh instance: all credentials and command settings come from the Webmaster globals in
        // init.
        this.owner = owner;
        this.frame = Webmaster.mainFrame;

        try {
            // init may queue the first action; any exception is only printed, so the object is
            // still built.
            init();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This constructor passes along user info from previous instance
     */
    public actions(Webmaster owner, String user, String password,
                   String sessionToken, boolean verbose, boolean success,
                   int action, boolean refresh, String sessionCode,
                   boolean forceRefresh, auth_frame authFrame) {
        // Replacement instance: carries credentials, session token, flags and an action over from
        // the previous one, and reuses its login dialog.
        this.owner = owner;
        this.frame = Webmaster.mainFrame;
        this.authFrame = authFrame;
        this.user = user;
        this.password = password;
        this.sessionCode = sessionCode;
        this.sessionToken = sessionToken;
        this.verbose = verbose;
        this.success = success;
        this.queuedAction = action;
        this.forceRefresh = forceRefresh;
        // Restores the refresh checkbox before init, because init may start authentication that
        // reads it.
        frame.detailsPanel.refreshCheck.setState(refresh);

        try {
            init();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the server list, logs in and starts authentication.
     */
    void connect() {
        // loadServerList prompts for login; on failure during the first run it has already closed
        // the application.
        if (loadServerList()) {
            setStateText("");
            setStatusMessage("Connecting...");
            // Runs authentication on the current thread: pendingAction is set to 3 and running
            // cleared so run() does not return at its re-entry guard.
            pendingAction = 3;
            running = false;
            run();
        }
    }

    /**
     * Calls checkin, logs status, and calls finish-checkin.
     */
    void runCheckin() {
        // Stays "" unless the transfer block ran and the server reported an error, which decides
        // whether the error is asked for again below.
        String serverError = "";

        if (fetchZones(false)) {
            // Mode 2 shows Pause on the check-out button and Cancel on the check-in button while
            // the upload runs.
            setMode(2);
            printStatus("checkin: '" + getSite() + "/" + getZone() + "'");
            boolean success = doCheckin();

            // A session error from the server overrides a locally successful transfer and turns it
            // into a failure.
            serverError = getServerError();

            if (!serverError.equals("")) {
                success = false;
                report("Server error: " + serverError, true);
            }

            // Status 0 means complete and 2 failed; 1 (cancelled) comes only from run() for action
            // 5.
            finishCheckin(success ? 0 : 2);
        }

        // Reached when the zone fetch failed or when no error was found, so the server is asked
        // once more; an error already reported above is not reported twice.
        if (serverError.equals("")) {
            serverError = getServerError();

            if (!serverError.equals("")) {
                report("Server error: " + serverError, true);
            }
        }
    }

    /**
     * Calls checkout, logs status, and calls finish-checkout.
     */
    void runCheckout() {
        String serverError = "";

        // Same flow as runCheckin with receive set, so files come from the server and local
        // deletions are applied.
        if (fetchZones(false)) {
            setMode(1);
            printStatus("checkout: '" + getSite() + "/" + getZone() + "'");
            boolean success = doCheckout(true, false, false);

            serverError = getServerError();

            if (!serverError.equals("")) {
                success = false;
                report("Server error: " + serverError, true);
            }

            finishCheckout(success ? 0 : 2);
        }

        if (serverError.equals("")) {
            serverError = getServerError();

            if (!serverError.equals("")) {
                report("Server error: " + serverError, true);
            }
        }
    }

    /**
     * Authenticates, loads the zone list and runs a pending startup command.
     */
    void authenticate() {
        // Builds the login dialog only when none was carried over, seeding it with the stored user
        // and password.
        if (authFrame == null) {
            authFrame = new auth_frame(frame);
            authFrame.pack();
            authFrame.username = user;
            authFrame.passphrase = password;
        }

        // Per-user ini file under the base directory, holding the default site and zone.
        if (localIni == null) {
            localIni = new Tinifile(baseDir, user + ".ini");
        }

        // fetchZones(true) also sends LOGIN to newer servers to obtain the session token.
        boolean success = fetchZones(true);

        if (success && updateZoneStatus(false)) {
            setStatusMessage("Ready.");
        }


        // Credentials were supplied in advance: run the startup command.
        if (!pendingUser.equals("")) {
            // Cleared first so the nested run below does not run the startup command a second
            // time.
            pendingUser = "";

            // A failed zone fetch with credentials supplied in advance ends the application
            // instead of waiting for input.
            if (!success) {
                worker = null;
                frame.tryExit(null);
                return;
            }

            // running is cleared so the nested run() passes its guard; that nested run resets
            // pendingAction and worker when it returns.
            running = false;
            pendingAction = parseCommand(command);
            run();  // recurses...
        }

        // After the first authentication the log stays hidden, the status list is cleared unless
        // the server was unreachable, and collected errors are shown.
        if (firstRun) {
            verbose = false;
            firstRun = false;

            if (!serverUnavailable) {
                clearStatusList();
            }

            showErrors();
        }
    }

    /**
     * This method adds report of completion.
     */
    void finishCheckin(int whichStatus) {
        // Finishing step after an upload: pendingAction becomes 9 (complete or failed) or 5
        // (cancelled), the codes run() maps back to this method.
        String status = "complete";
        pendingAction = 9;

        if (whichStatus == 1) {
            status = "cancelled";
            pendingAction = 5;
        }
        else if (whichStatus == 2) {
            status = "failed";
        }

        // Mode 4 keeps the check-in labels but disables both buttons during the finishing pass.
        setMode(4);

        if (fetchZones(false)) {
            // Non-receiving pass with before set: no files are copied, the server's dirlist is
            // only written to the local list with its timestamps.
            if (doCheckout(false, true, false)) {
                if (updateZoneStatus(false)) {
                    // A refresh marks the zone "*" (held by this user) only on success; a plain
                    // check-in clears the marker to a space.
                    if (frame.detailsPanel.refreshCheck.getState()
                            || forceRefresh) {
                        forceRefresh = false;
                        report("Refresh " + status + ".", true);

                        if (Webmaster.zoneStatus && (whichStatus == 0)) {
                            renameZoneEntries("*");
                        }
                    }
                    else {
                        report("Check in " + status + ".", true);

                        if (Webmaster.zoneStatus) {
                            renameZoneEntries(" ");
                        }
                    }

                    // filesDone makes sure the filer list is closed only once per transfer.
                    if (!filesDone) {
                        if (filer != null) {
                            filer.closeList();
                        }

                        filesDone = true;
                    }
                }
            }
        }

        // Progress bar is reset and hidden whether or not the finishing pass succeeded.
        frame.detailsPanel.progress.setPercent(0);
        frame.detailsPanel.progress.hidePercent();
        setMode(0);
    }

    /**
     * This method adds report of completion.
     */
    void finishCheckout(int whichStatus) {
        // Same as completeCheckout without the get-zone wording.
        completeCheckout(whichStatus, false);
    }

    /**
     * This method adds report of completion.
     */
    void completeCheckout(int whichStatus, boolean getZone) {
        // Finishing step after a download: pendingAction becomes 10 or, when cancelled, 7; getZone
        // changes the reported verb and leaves the zone marker alone.
        String status = "complete";
        pendingAction = 10;

        if (whichStatus == 1) {
            status = "cancelled";
            pendingAction = 7;
        }
        else if (whichStatus == 2) {
            status = "failed";
        }

        // Mode 3 keeps the check-out labels but disables both buttons during the finishing pass.
        setMode(3);

        if (fetchZones(false)) {
            if (doCheckout(false, true, false)) {
                if (updateZoneStatus(false)) {
                    String operation = "Check out ";

                    if (frame.detailsPanel.refreshCheck.getState()
                            || forceRefresh) {
                        operation = "Refresh ";
                    }
                    else if (getZone) {
                        operation = "Get zone ";
                    }

                    report(operation + status + ".", true);

                    // A normal check-out marks the zone "*" as held by this user; get zone does
                    // not change the marker.
                    if (Webmaster.zoneStatus && !getZone) {
                        renameZoneEntries("*");
                    }

                    if (!filesDone) {
                        if (filer != null) {
                            filer.closeList();
                        }

                        filesDone = true;
                    }
                }
            }
        }

        frame.detailsPanel.progress.setPercent(0);
        frame.detailsPanel.progress.hidePercent();
        setMode(0);
    }

    /**
     * Calls doCheckout with the get-zone flag set.
     */
    void runGetZone() {
        // Same flow as runCheckout, but doCheckout is told it is a get-zone, which relaxes the
        // conflict check and sends the get-zone flag.
        String serverError = "";

        if (fetchZones(false)) {
            setMode(1);
            printStatus("get zone: '" + getSite() + "/" + getZone() + "'");
            boolean success = doCheckout(true, false, true);

            serverError = getServerError();

            if (!serverError.equals("")) {
                success = false;
                report("Server error: " + serverError, true);
            }

            completeCheckout(success ? 0 : 2, true);
        }

        if (serverError.equals("")) {
            serverError = getServerError();

            if (!serverError.equals("")) {
                report("Server error: " + serverError, true);
            }
        }
    }

    /**
     * Sends a logout request to the server.
     */
    void logout() {
        // Logout uses its own connection and sends only LOGOUT, without the AUTH handshake the
        // other requests use.
        ConnectInfo ci = new ConnectInfo();

        if (openConnection(ci, "logout()")) {
            dirlist_rmt remote = new dirlist_rmt("", ci.dataInput,
                                                 ci.dataOutput, user);

            remote.sessionToken = sessionToken;
            remote.userId = authFrame.username.trim();

            // If LOGOUT with the session token is refused it is tried once more with an empty
            // token; only a second refusal is shown.
            if (!remote.sendRequest("LOGOUT", "", "", false)) {
                remote.sessionToken = "";

                if (!remote.sendRequest("LOGOUT", "", "", false)) {
                    setStatusMessage(remote.statusMessage);
                }
            }

            ci.close();
        }
    }

    /**
     * Refreshes the zone list and zone status.
     */
    void refresh() {
        // Status update is skipped when the zone list cannot be fetched.
        if (fetchZones(false)) {
            if (updateZoneStatus(false)) {
                setStatusMessage("Ready.");
            }
        }
    }

    /**
     * Disables the controls and reloads the zone list and zone status.
     */
    void reset() {
        // Mode 5 disables the buttons and the zone list while the list is reloaded.
        setMode(5);

        if (fetchZones(false)) {
            if (updateZoneStatus(false)) {
                setStatusMessage("Ready.");
            }
        }
    }

    /**
     * Prompts for login credentials unless they were supplied in advance.
     */
    boolean promptLogin() {
        // Returns true only when the login dialog was accepted, or credentials were supplied in
        // advance; a blank server name stops at once.
        int action = 0;

        if (server.equals("")) {
            System.out.println("Server was blank!  Cannot continue.");
            return false;
        }

        boolean result = false;

        // Shared ini file in the base directory holding the last User (saved on acceptance) and an
        // optional Pass.
        serverIni = new Tinifile(baseDir, "webmst.ini");

        String iniUser = "";
        String iniPass = "";
        iniUser = serverIni.getValueOrEmpty("User");
        iniPass = serverIni.getValueOrEmpty("Pass");

        if (authFrame == null) {
            authFrame = new auth_frame(frame);
            authFrame.pack();
        }

        // Centers the dialog: e.g. a 1024 by 768 screen and a 300 by 200 dialog give position
        // (362, 284).
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        authFrame.setLocation(((screen.width - authFrame.getSize().width)
                               / 2),
                              ((screen.height - authFrame.getSize().height)
                               / 2)
        );

        authFrame.serverValue.setText(server);

        if (!iniUser.equals("")) {
            authFrame.usernameField.setText(iniUser);
        }

        if (!iniPass.equals("")) {
            authFrame.passphraseField.setText(iniPass);
        }

        // Credentials from the command line are accepted without showing the dialog, upper-cased
        // like typed ones.
        if (!pendingUser.equals("")) {
            authFrame.accepted = true;
            authFrame.autoSubmit = true;
            authFrame.usernameField.setText(pendingUser);
            authFrame.passphraseField.setText(pendingPass);
            authFrame.username = authFrame.usernameField.getText().toUpperCase();
            authFrame.passphrase = authFrame.passphraseField.getText().toUpperCase();

            // parseCommand also selects the zone named in the command; an unknown command clears
            // pendingUser so authenticate will not try to run it.
            action = parseCommand(command);

            if (action == 0) {
                pendingUser = "";
            }
        }
        else {
            if (!user.equals("")) {
                authFrame.usernameField.setText(user);
            }

            if (!password.equals("")) {
                authFrame.passphraseField.setText(password);
            }

            // The passphrase field is emptied before the dialog is shown, so any value set just
            // above does not reach it and a password must be typed.
            authFrame.passphraseField.setText("");
            authFrame.autoSubmit = false;
            authFrame.resizeToFit();
            authFrame.setModal(false);
            authFrame.showAndWait();
        }

        // On acceptance the trimmed credentials become the session's user and password, User is
        // stored in webmst.ini, and the main window is shown only when no command is pending.
        if (authFrame.accepted == true) {
            user = authFrame.username.trim();
            password = authFrame.passphrase.trim();
            serverIni.setValue("User", user);
            result = true;
            frame.setVisible(command.equals(""));
        }

        // The per-user ini is opened after the user is known, then the remembered site and zone
        // are reselected.
        localIni = new Tinifile(baseDir, user + ".ini");
        loadDefaultZone();

        // Refresh checkbox state is captured here and restored below, after the steps in between.
        boolean refreshChecked = frame.detailsPanel.refreshCheck.getState();

        // We need to get creds for future requests.
        if (iniUser.equals("")) {
            // A fresh dialog object holds the accepted credentials, upper-cased, for the AUTH1,
            // LOGIN and LOGOUT requests that read authFrame.username.
            authFrame = new auth_frame(frame);
            authFrame.pack();
            authFrame.usernameField.setText(user);
            authFrame.passphraseField.setText(password);
            authFrame.username = authFrame.usernameField.getText().toUpperCase();
            authFrame.passphrase = authFrame.passphraseField.getText().toUpperCase();
            authFrame.accepted = true;
        }

        frame.detailsPanel.refreshCheck.setState(refreshChecked);

        return result;
    }

    /**
     * This starts or pauses request.
     */
    void onCheckout(ActionEvent e) {
        // Action 1: while a check-out runs this button cancels it (code 7); while a check-in runs
        // it pauses or resumes it with modes 2 and 7; otherwise it starts check-out.
        lastErrorText = "";
        startOrPause(1, 7, 2, 2, 7, "Check ", "out", 1);
    }

    /**
     * This method starts or pauses actions.
     *
     * @param action       Operation to perform.
     * @param cancelAction Cancel operation.
     * @param pauseAction  Pause operation.
     * @param resumeMode   Post-resume status.
     * @param pauseMode    Post-pause status.
     * @param verb         Verb describing action.
     * @param object       Object acted upon.
     * @param startAction  Operation used if not running.
     */
    void startOrPause(int action, int cancelAction, int pauseAction, int resumeMode,
                      int pauseMode, String verb, String object, int startAction) {
        // Decides between cancel, pause or resume, stopping some other job, and starting a new
        // one, from the action currently running.
        int currentAction = pendingAction;

        // Get zone (13) counts as a check-out here, so the check-out button can cancel or pause
        // it.
        if (currentAction == 13) {
            currentAction = 1;
        }

        // A status refresh (4) never counts as running, so any button starts its own job instead
        // of acting on the refresh.
        if (running && (currentAction != 4)) {
            // Same button as the running job: cancel it; requestAction with kill starts the cancel
            // finishing step as a new job.
            if (currentAction == action) {    // cancel
                report(verb + object + " cancelled.  " + "Updating status...",
                       true);
                requestAction(cancelAction, true);
            }
            else if (currentAction == pauseAction) {    // pause / resume
                // Pause and resume act directly on the worker thread; paused records which one
                // happened last.
                if (paused) {
                    setMode(resumeMode);
                    worker.resume();
                    paused = false;
                }
                else {
                    setMode(pauseMode);
                    worker.suspend();
                    paused = true;
                }
            }
            else {

                // Stop the worker.
                requestAction(0, true);

                if (!filesDone) {
                    if (filer != null) {
                        filer.closeList();
                    }

                    filesDone = true;
                }

                setMode(success ? 0 : 9);
                report("Cancelled.", true);
            }
        }
        else {
            // Nothing running: controls are disabled and startAction runs on a new worker thread.
            setStatusMessage(verb + object + " starting...");
            clearStatusList();
            setMode(5);
            requestAction(startAction, false);
        }
    }

    /**
     * This starts or pauses request.
     */
    void onCheckin(ActionEvent e) {
        lastErrorText = "";
        // Action 2 mirrors onCheckout: this button cancels a running check-in (code 5), or pauses
        // or resumes a running check-out with modes 1 and 6.
        startOrPause(2, 5, 1, 1, 6, "Check ", "in", 2);
    }

    /**
     * This starts or pauses request.
     */
    void onRefresh(ActionEvent e) {
        lastErrorText = "";
        // forceRefresh makes the check-in request CHKIN1 and report "Refresh" even if the checkbox
        // is clear.
        forceRefresh = true;
        onCheckin(e);
    }

    /**
     * This starts or pauses request.
     */
    void onGetZone(ActionEvent e) {
        lastErrorText = "";
        // Starts action 13; while a check-out or get zone runs it cancels with code 7, as the
        // check-out button does.
        startOrPause(1, 7, 2, 2, 7, "Get ", "zone", 13);
    }

    /**
     * This is called to perform an upload to the server.
     */
    boolean doCheckin() {
        // Runs one check-in session, then closes the input stream, flushes and closes the output
        // stream and closes the socket in that order; on an exception ci.close() is used instead.
        boolean success = false;
        ConnectInfo ci = new ConnectInfo();

        // filesDone is cleared so the finishing step knows the filer list still has to be closed.
        filesDone = false;

        try {
            success = checkinSession(ci);

            if (ci.dataInput != null) {
                ci.dataInput.close();
            }

            if (ci.dataOutput != null) {
                ci.dataOutput.flush();
            }

            if (ci.dataOutput != null) {
                ci.dataOutput.close();
            }

            if (ci.socket != null) {
                ci.socket.close();
            }
        }
        catch (Exception e) {
            System.out.println("checkin() caught exception:");
            e.printStackTrace();
            log("checkin() caught exception " + e);
            ci.close();
        }

        return success;
    }

    /**
     * This method handles socket traffic for check-in operation.
     */
    boolean checkinSession(ConnectInfo ci) {
        // Upload session: warns on conflicting zone state, authenticates, sends the local dirlist,
        // reads the server's final dirlist and delete list, then sends each file the server asks
        // for.
        boolean failed = false;

        // Refreshes stateCode and lastUser from the server before the conflict check below.
        updateZoneStatus(false);

        if (getSite().equals("")) {
            return false;
        }

        // Warns when the zone is checked in, checked out or being checked in by another user, or a
        // check-out is in progress; confirmConflict returning true cancels.
        if ((stateCode == 0)
                || ((stateCode == 1) && !lastUser.equals(user))
                || ((stateCode == 2) && !lastUser.equals(user))
                || (stateCode == 3)) {

            // warn
            log("Warning...");

            setMode(5);

            // In command mode confirmConflict always returns true, so any of these states cancels
            // an unattended check-in.
            if (confirmConflict(false)) {
                pendingAction = 0;
                report("Check in cancelled.", true);
                return false;
            }
        }

        setStateText("");

        if (!openConnection(ci, "checkin()")) {
            return false;
        }

        // -----------------------------------------------
        // Generate local dirlist.
        // -----------------------------------------------
        log("Generating local dirlist...");
        // before is false: the local dirlist is built for a real transfer.
        dirlist localList = new dirlist(getSite(), getZone(), getLocalPath(),
                                        baseDir, false);

        // Check for validity.
        if (localList.error) {
            // An unreadable local tree stops the session before any request is sent.
            error = localList.errorMessage;
            setStatusMessage(error);
            return false;
        }

        // -----------------------------------------------
        // Create rmt Handler.
        // -----------------------------------------------
        dirlist_rmt remote = new dirlist_rmt(localList.toString(),
                                             ci.dataInput, ci.dataOutput, user);

        // -----------------------------------------------
        // Authorize user.
        // -----------------------------------------------
        if (!remote.sendRequest("AUTH", "", "", false)) {
            // AUTH refusal: the message is kept in error and the zone status shown without a
            // server query.
            error = remote.statusMessage;
            updateZoneStatus(true);
            return false;
        }

        // The digest of password and challenge, not the plain password, identifies the user for
        // the commands after AUTH.
        sessionCode = computeDigest(password, remote.authResponse);

        // Newer servers also get AUTH1 with the session token and the login dialog's user name.
        if (serverBuild > baseBuild) {
            remote.sessionToken = sessionToken;
            remote.userId = authFrame.username.trim();

            if (!remote.sendRequest("AUTH1", "", "", false)) {
                error = remote.statusMessage;
                updateZoneStatus(true);
                return false;
            }
        }

        // The session key is fetched before userId is replaced by the digest.
        sessionKey = getSessionKey(ci);

        remote.userId = sessionCode;

        // -----------------------------------------------
        // Issue Checkin request.
        // -----------------------------------------------
        if (!frame.detailsPanel.refreshCheck.getState()
            && !forceRefresh) {
            // CHKIN is a plain check-in; CHKIN1 below is sent when the refresh checkbox or
            // forceRefresh is set.
            if (!remote.sendCommand("CHKIN", getSite(), getZone(), false,
                                    sessionKey)) {
                setStatusMessage(remote.statusMessage);
                return false;
            }
        }
        else {
            if (!remote.sendCommand("CHKIN1", getSite(), getZone(), false,
                                    sessionKey)) {
                setStatusMessage(remote.statusMessage);
                return false;
            }
        }

        // -----------------------------------------------
        // Send local dirlist to server.
        // -----------------------------------------------
        log("Sending local dirlist to server...");
        // The local dirlist given to the handler's constructor is written out now.
        remote.flushRequest();

        // -----------------------------------------------
        // Get expected final dirlist from server.
        // -----------------------------------------------
        log("Waiting for final dirlist from server...");

        // Length of the final dirlist the server expects after the upload; zero or less leaves it
        // empty.
        int listLength = remote.getListLength();
        String finalDL = "";

        if (listLength > 0) {
            log("Reading final dirlist from server...");
            finalDL = remote.receiveList(listLength);
        }

        finalDirlist = finalDL;

        // -----------------------------------------------
        // Receive remote delete list from server.
        // -----------------------------------------------
        dirlist_rmt remote2 = new dirlist_rmt("", ci.dataInput, ci.dataOutput,
                                              sessionCode);

        // A second handler reads from the same streams, bound to the session digest, to take the
        // server-side delete list.
        log("Waiting for remote delete list from server...");

        listLength = remote2.getListLength();

        String deleteList = "";

        if (listLength > 0) {
            log("Reading remote delete list from server...");
            deleteList = remote2.receiveList(listLength);
        }

        String line = "";

        // Deletions happen on the server; here each delete-list line only feeds the log and the
        // progress bar, with its file name taken from column 2.
        lines dlLines = new lines(deleteList);

        filer = new filer(dlLines.count(), frame.detailsPanel.progress,
                          baseDir);

        // -----------------------------------------------
        // Delete files on server.
        // -----------------------------------------------
        boolean noneDone = true;
        int sz = dlLines.toString().length();

        if (sz > 0) {
            // The loop stops at the first null or empty line.
            while (((line = dlLines.nextLine()) != null)
                    && !line.equals("")) {
                String filename = "";

                try {
                    filename = line.substring(2);
                }
                catch (Exception e) {
                    filename = "";
                }

                setStatusMessage(filename + " removed (server)");
                addLogLine("DEL-> " + filer.baseName(filename));

                if (noneDone) {
                    noneDone = false;
                }

                filer.advanceProgress();
            }
        }

        // "No server files deleted" is logged when the delete list had no usable lines.
        if (noneDone) {
            addLogLine("No server files deleted.");
        }

        // -----------------------------------------------
        // Send updated files to server.
        // -----------------------------------------------
        filer = new filer(remote.totalListSize(), frame.detailsPanel.progress,
                          baseDir);

        // Final dirlist lines that begin with a space and are longer than 37 characters are files
        // to send: columns 1 to 20 hold the size and column 37 onward the relative path.
        dlLines = new lines(finalDL);

        int size = 0;
        noneDone = true;
        sz = finalDL.length();

        if (sz > 0) {
            do {
                line = dlLines.nextLine();

                // Lines of another kind, such as directory lines, are skipped and do not add to
                // size.
                if ((line != null) && line.startsWith(" ")
                        && !line.equals("") && (line.length() > 37)) {
                    int fSize = -1;

                    try {
                        // e.g. " " plus a size field "1234" padded to 20 columns gives fSize 1234;
                        // an unparseable field leaves -1 and ends the loop.
                        fSize = Integer.parseInt(line.substring(1, 21).trim());
                    }
                    catch (Exception e) {
                    }

                    if (fSize == -1) {
                        break;
                    }

                    String filename = getLocalPath() + line.substring(37);

                    // The resolved path must stay inside the zone directory; one bad path ends the
                    // whole upload as a failure.
                    if (!isWithinDirectory(getLocalPath(), filename)) {
                        report("Send error: invalid path '" + filename + "'",
                               true);
                        failed = true;
                        break;
                    }

                    if (noneDone) {
                        noneDone = false;
                        setStatusMessage("Sending files...");
                    }

                    addLogLine("SND-> " + filer.baseName(filename));

                    // -----------------------------------------------
                    // Send local file.
                    // -----------------------------------------------
                    String result = filer.sendFile(ci.dataInput, ci.dataOutput,
                                                   filename);

                    if (!result.equals("")) {
                        report("Send error: " + result, true);
                        failed = true;
                        break;
                    }

                    // Each sent line counts its length plus 2 for CRLF toward the final dirlist
                    // length sz; the loop also ends when that total is reached.
                    size += line.length() + 2;
                }
            } while ((line != null) && !line.equals("") && (size < sz));
        }

        if (noneDone) {
            addLogLine("No files sent.");
        }

        return !failed;
    }

    /**
     * This method handles socket traffic for check-out operation.
     */
    boolean checkoutSession(boolean receive, boolean before, ConnectInfo ci,
                            boolean getZone) {
        // Download session: receive copies files and applies local deletions; without receive it
        // only records the server dirlist with timestamps in the local list.
        boolean failed = false;
        boolean updateFailed = false;

        // -----------------------------------------------
        // First, get info from the server regarding this workgroup.
        // -----------------------------------------------
        updateZoneStatus(false);

        if (getSite().equals("")) {
            return false;
        }

        // Warns only on a receiving run: zone checked out, never used, being checked in, or being
        // checked out by another user (ignored for get zone).
        if (((stateCode == 1) || lastUser.equals("")
                    || lastUser.startsWith("          ")
                    || (stateCode == 2) || ((stateCode == 3)
                                            && !(lastUser.equals(user)) && !getZone))
                && receive) {

            // warn
            log("Warning...");

            setMode(5);

            // As with check-in, command mode always cancels when a warning applies.
            if (confirmConflict(true)) {
                pendingAction = 0;
                report("Check out cancelled.", true);
                return false;
            }
        }

        setStateText("");

        if (!openConnection(ci, "checkout()")) {
            return false;
        }

        // -----------------------------------------------
        // Generate local dirlist.
        // -----------------------------------------------
        log("Generating local dirlist...");
        // before is passed through to dirlist; the finishing pass sets it.
        dirlist localList = new dirlist(getSite(), getZone(), getLocalPath(),
                                        baseDir, before);

        // Check for validity.
        if (localList.error) {
            error = localList.errorMessage;
            setStatusMessage(error);
            return false;
        }

        // -----------------------------------------------
        // Create rmt Handler.
        // -----------------------------------------------
        dirlist_rmt remote = new dirlist_rmt(localList.toString(),
                                             ci.dataInput, ci.dataOutput, user);

        // -----------------------------------------------
        // Authorize user.
        // -----------------------------------------------
        if (!remote.sendRequest("AUTH", "", "", false)) {
            // Same AUTH, digest and AUTH1 handshake as checkinSession.
            error = remote.statusMessage;
            updateZoneStatus(true);
            return false;
        }

        sessionCode = computeDigest(password, remote.authResponse);

        if (serverBuild > baseBuild) {
            remote.sessionToken = sessionToken;

            remote.userId = authFrame.username.trim();

            if (!remote.sendRequest("AUTH1", "", "", false)) {
                error = remote.statusMessage;
                updateZoneStatus(true);
                return false;
            }
        }

        // -----------------------------------------------
        // If checking out, get sessionKey.
        // -----------------------------------------------
        if (receive) {
            // Only a receiving run asks for a new session key; the finishing pass reuses the one
            // already held.
            sessionKey = getSessionKey(ci);
        }

        remote.userId = sessionCode;

        // -----------------------------------------------
        // Issue Checkout request.
        // -----------------------------------------------
        if (!remote.sendCommand("CHKOUT", getSite(), getZone(), receive,
                                sessionKey + (getZone ? "1" : "0"))) {
            // The key sent with CHKOUT ends in "1" for get zone and "0" otherwise.
            setStatusMessage(remote.statusMessage);
            return false;
        }

        // -----------------------------------------------
        // Send local dirlist to server.
        // -----------------------------------------------
        log("Sending local dirlist to server...");
        remote.flushRequest();

        // -----------------------------------------------
        // Get expected final dirlist from server.
        // -----------------------------------------------
        log("Waiting for final dirlist from server...");

        // Unlike check-in, a zero length still calls receiveList.
        int listLength = remote.getListLength();
        String finalDL = "";

        if (listLength >= 0) {
            log("Reading final dirlist from server...");
            finalDL = remote.receiveList(listLength);
        }

        // Only the receiving main pass keeps its dirlist in finalDirlist; the finishing pass
        // leaves it alone.
        if (!before && receive) {
            finalDirlist = finalDL;
        }

        String line = "";

        // -----------------------------------------------
        // Without copying, only record timestamps from the server's dirlist.
        // -----------------------------------------------
        if (!receive) {
            // Non-receiving branch: every usable server line is written to the filer's list; no
            // file is touched.
            log("copy is false");
            filer = new filer(remote.totalListSize(),
                              frame.detailsPanel.progress, baseDir);

            lines dlLines = new lines(finalDL);

            int endOfEntries = -1;
            int size = 0;
            int sz = finalDL.length();

            if (sz > 0) {
                // The list is opened only when the server sent a non-empty dirlist.
                filer.openList(getSite(), getZone(), before);

                // -----------------------------------------------
                // Ammend timestamps of new files on local machine.
                // -----------------------------------------------
                log("(1)Updating timestamps...");

                // endOfEntries is where the failing path from the last server error sits in
                // finalDirlist, or -1 when there was no error.
                if (lastErrorText.equals("")) {
                    endOfEntries = -1;
                }
                else {
                    endOfEntries = finalDirlist.indexOf(lastErrorText + "\r\n");
                }

                do {
                    line = dlLines.nextLine();

                    if ((line != null) && !line.equals("")
                            && (line.length() > 37)) {
                        int fSize = -1;

                        try {
                            // Same size field as in check-in; an unparseable size ends the loop.
                            fSize = Integer.parseInt(line.substring(1, 21).trim());
                        }
                        catch (Exception e) {
                        }

                        if (fSize == -1) {
                            break;
                        }

                        int startOfEntry = -1;
                        // The text from column 35 plus CRLF is searched in finalDirlist to find
                        // this entry's position relative to the failing path.
                        String entry = line.substring(35) + "\r\n";

                        startOfEntry = finalDirlist.indexOf(entry);

                        // A file entry at or after the failing one passes the running updateFailed
                        // flag; every other entry passes false.
                        if ((endOfEntries != -1) && !line.startsWith("D")
                                && (startOfEntry >= endOfEntries)) {
                            if (!filer.addListEntry(getSite(), getZone(),
                                                    line.substring(21),
                                                    lastErrorText,
                                                    updateFailed)) {
                                // Once addListEntry fails, updateFailed stays true and is passed
                                // to later entries after the failing path.
                                updateFailed = true;
                            }
                        }
                        else if (!filer.addListEntry(getSite(), getZone(),
                                                     line.substring(21),
                                                     lastErrorText, false)) {
                            updateFailed = true;
                        }

                        size += line.length() + 2;
                    }
                } while ((line != null) && !line.equals("") && (size < sz));

                if (filer != null) {
                    filer.closeList();
                }

                // The list is closed here, so filesDone keeps the finishing step from closing it
                // again.
                filesDone = true;
            }
        }
        else {
            // Receiving branch: local deletions first (files, then directories), then files and
            // directories named in the final dirlist.
            log("copy is true");
            // -----------------------------------------------
            // Request local delete list from server.
            // -----------------------------------------------
            dirlist_rmt remote2 = new dirlist_rmt("", ci.dataInput,
                                                  ci.dataOutput, sessionCode);

            // The local delete list arrives on the same connection after the final dirlist.
            log("Waiting for local delete list from server...");

            listLength = remote2.getListLength();

            String deleteList = "";

            if (listLength > 0) {
                log("Reading local delete list from server...");
                deleteList = remote2.receiveList(listLength);
            }

            lines dlLines = new lines(deleteList);

            // listLength now counts delete-list lines and decides below whether the directory pass
            // runs.
            listLength = dlLines.count();

            String dirList = "";

            // -----------------------------------------------
            // Delete files on local filesystem.
            // -----------------------------------------------
            boolean noneDone = true;

            // -----------------------------------------------
            // Separate files from directories and save directories
            // for later so directories can be added/deleted last.
            // -----------------------------------------------
            if (listLength > 0) {
                // Delete-list lines longer than 3 characters hold a relative path from column 3;
                // lines starting with "D" are directories.
                filer = new filer(listLength, frame.detailsPanel.progress,
                                  baseDir);

                do {
                    line = dlLines.nextLine();

                    if ((line != null) && !line.equals("")
                            && (line.length() > 3)) {
                        if (!line.startsWith("D")) {
                            String filename = line.substring(3);
                            String path = getLocalPath() + filename;

                            // The path is checked against the zone directory before deletion; a
                            // refused or failed delete is only logged and the run goes on.
                            if (isWithinDirectory(getLocalPath(), path)
                                    && filer.deleteFile(path)) {
                                if (noneDone) {
                                    noneDone = false;
                                    setStatusMessage("Deleting local files...");
                                }

                                setStatusMessage(path + " removed (local)");
                                addLogLine("DEL<- " + filer.baseName(path));
                                filer.advanceProgress();
                            }
                            else {
                                addLogLine("Error: " + path + " was not removed.");
                            }
                        }
                        else {
                            // Directory lines are prepended, reversing their order so deeper ones
                            // go first: "D a" then "D a/b" give "D a/b" then "D a".
                            dirList = line + "\r\n" + dirList;
                        }
                    }
                } while ((line != null) && !line.equals(""));
            }

            if (noneDone) {
                addLogLine("No local files deleted.");
            }

            // -----------------------------------------------
            // Delete directories.
            // -----------------------------------------------
            dlLines = new lines(dirList);

            // Directory deletion runs after all files, so directories are already emptied of
            // listed files; a failure here is also shown in the status line.
            noneDone = true;

            if (listLength > 0) {
                do {
                    line = dlLines.nextLine();

                    if ((line != null) && !line.equals("")
                            && (line.length() > 3)) {
                        String filename = line.substring(3);
                        String path = getLocalPath() + filename;

                        if (isWithinDirectory(getLocalPath(), path)
                                && filer.deleteFile(path)) {
                            if (noneDone) {
                                noneDone = false;
                                setStatusMessage("Deleting local directories...");
                            }

                            setStatusMessage(path + " removed (local)");
                            addLogLine("DEL<- " + filer.baseName(path));
                            filer.advanceProgress();
                        }
                        else {
                            report("Error: " + path + " was not removed.", true);
                        }
                    }
                } while ((line != null) && !line.equals(""));
            }

            if (noneDone) {
                addLogLine("No local directories deleted.");
            }

            // -----------------------------------------------
            // Receive updated files flagged in dirlist from server.
            // -----------------------------------------------
            filer = new filer(remote.totalListSize(),
                              frame.detailsPanel.progress, baseDir);

            // Each final dirlist line longer than 37 characters is a directory ("D") to create or
            // a file to receive, with size and path in the same columns as check-in.
            dlLines = new lines(finalDL);

            int size = 0;
            noneDone = true;
            int sz = finalDL.length();

            if (sz > 0) {
                do {
                    line = dlLines.nextLine();

                    if ((line != null) && !line.equals("")
                            && (line.length() > 37)) {
                        String filename = getLocalPath() + line.substring(37);
                        int fSize = -1;

                        try {
                            fSize = Integer.parseInt(line.substring(1, 21).trim());
                        }
                        catch (Exception e) {
                        }

                        if (fSize == -1) {
                            break;
                        }

                        // A path that resolves outside the zone directory ends the download as a
                        // failure.
                        if (!isWithinDirectory(getLocalPath(), filename)) {
                            failed = true;
                            report("Receive error: invalid path '" + filename
                                   + "'", true);
                            break;
                        }

                        if (line.startsWith("D")) {
                            filer.makeDirectory(filename);
                        }
                        else {
                            // The parent directory is created before the file is written.
                            filer.makeDirectory(filer.parentPath(filename));

                            addLogLine("RCV<- " + filer.baseName(filename));

                            // -----------------------------------------------
                            // Receive remote file.
                            // -----------------------------------------------
                            if (noneDone) {
                                noneDone = false;
                                setStatusMessage("Receiving files...");
                            }

                            // The file body of fSize bytes is read from ci.input, the buffered
                            // stream that also sits under dataInput.
                            String result = filer.receiveFile(ci.input, filename,
                                                              fSize);

                            if (!result.equals("")) {
                                failed = true;
                                report("Receive error: " + result, true);
                                break;
                            }

                            // Only received file lines count toward sz; directory lines do not.
                            size += line.length() + 2;
                        }
                    }
                } while ((line != null) && !line.equals("") && (size < sz));
            }

            if (noneDone) {
                addLogLine("No files received.");
            }
        }

        return !failed;
    }

    /**
     * This is called to perform an download from the server.
     */
    boolean doCheckout(boolean receive, boolean before, boolean getZone) {
        // Runs one checkout session and closes the connection as doCheckin does; filesDone is
        // cleared first so the finishing step closes the list.
        boolean success = false;
        ConnectInfo ci = new ConnectInfo();

        filesDone = false;

        if (ci == null) {
            System.out.println("Memory Allocation failed.");
            return false;
        }

        try {
            success = checkoutSession(receive, before, ci, getZone);

            if (ci.dataInput != null) {
                ci.dataInput.close();
            }

            if (ci.dataOutput != null) {
                ci.dataOutput.flush();
                ci.dataOutput.close();
            }

            if (ci.socket != null) {
                ci.socket.close();
            }
        }
        catch (Exception e) {
            System.out.println("checkout() caught exception:");
            e.printStackTrace();
            ci.close();
        }

        return success;
    }

    /**
     * This is called to display zone status from the server.
     */
    void onZoneSelected(ItemEvent e) {
        // Selecting a zone updates the title, saves it as the default, clears the refresh checkbox
        // and starts a status refresh that replaces any running job.
        selectZoneFromList();
        frame.setTitle("BusinessLink/WEBMASTER (" + getSite() + " - "
                       + getZoneOwner() + " on " + server + ")");
        saveDefaults();
        frame.detailsPanel.refreshCheck.setState(false);
        setStateText("Updating...");
        clearStatusList();
        // Action 4 with kill: the stop happens in startThread, and setStatusMessage ends the
        // refresh once "Ready" arrives while "Updating..." is shown.
        requestAction(4, true);
    }

    /**
     * This is called to clear the list of sites and zones.
     */
    void clearZoneList() {
        if (frame.detailsPanel.zoneList.getItemCount() > 0) {
            frame.detailsPanel.zoneList.removeAll();
        }
    }

    /**
     * This method attempts to retrieve a newer client.
     */
    boolean checkUpgrade() {
        // Runs at most once per instance and only when automatic upgrade is enabled; true means
        // the jar was replaced.
        if (upgradeChecked || !upgradeEnabled) {
            return false;
        }

        upgradeChecked = true;

        String upgdPath = "/resources/webmaster/";
        int onlineVersion = 0;
        int myVersion = 0;

        String serverName = server;
        // A ":port" suffix is dropped; the upgrade files are fetched by HTTP on the default port.
        int offset = serverName.indexOf(":");

        if (offset != -1) {
            serverName = serverName.substring(0, offset);
        }

        printStatus("Server='" + serverName + "'");

        netstr client = new netstr("http://" + serverName + upgdPath
                                   + "version.txt");

        // An unreadable online version stays 0, so without forceUpgrade no upgrade is offered;
        // e.g. online 67 against local 66 offers one.
        try {
            onlineVersion = Integer.parseInt(client.getText().trim());
        }
        catch (Exception e) {
        }

        try {
            myVersion = Integer.parseInt(version);
        }
        catch (Exception e) {
        }

        // No upgrade when the server is not newer (unless forced) or the user declines the notice.
        if (((onlineVersion <= myVersion) && !forceUpgrade)
                || !showUpgradeNotice()) {
            printStatus("Server's client build=" + onlineVersion
                        + ", this client build=" + myVersion + ".");
            return false;
        }

        String appName = "webm.jar";
        String fileName = "webm.jar";
        String backupFileName = "webm-bak.jar";

        printStatus("Upgrading client from " + myVersion + " to "
                    + onlineVersion + "...");

        // The completion dialog is built now and shown only after the jar has been written.
        upgradeDoneFrame = new upgd_frame(frame,
                                          "Webmaster Upgrade Complete",
                                          false, 2);

        client = new netstr("http://" + serverName + upgdPath + appName);

        BufferedOutputStream out;
        BufferedInputStream in;

        // Create a backup.
        try {
            // webm.jar in the working directory is first copied to webm-bak.jar.
            File outputFile = new File(fileName);
            File backupFile = new File(backupFileName);

            in = new BufferedInputStream(new FileInputStream(outputFile));
            out = new BufferedOutputStream(new FileOutputStream(backupFile));
        }
        catch (Exception exc) {
            appendError("Unable to create '" + backupFileName + "': "
                        + exc);
            upgradeFrame.setVisible(false);

            return false;
        }

        try {
            byte buffer[] = new byte[16384];
            int count;

            // Copies in 16384-byte blocks until read returns 0 or -1.
            while ((count = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, count);
            }

            in.close();
            out.flush();
            out.close();
        }
        catch (Exception e) {
            appendError("Write error: '" + backupFileName + "': " + e);
            upgradeFrame.setVisible(false);

            return false;
        }

        // Download the new version before the old one is overwritten.
        byte buffer[] = client.getBytes();

        // The whole new jar is read into memory and must come back with HTTP 200 before the old
        // jar is overwritten.
        if (client.responseCode != HttpURLConnection.HTTP_OK) {
            appendError("Unable to download '" + appName + "'.");
            upgradeFrame.setVisible(false);

            return false;
        }

        // Overwrite the old version.
        try {
            File outputFile = new File(fileName);

            out = new BufferedOutputStream(new FileOutputStream(outputFile));
        }
        catch (Exception exc) {
            appendError("Unable to create '" + fileName + "': " + exc);
            upgradeFrame.setVisible(false);

            return false;
        }

        try {
            out.write(buffer, 0, buffer.length);
            out.flush();
            out.close();
        }
        catch (Exception e) {
            appendError("Write error: '" + fileName + "': " + e);
            upgradeFrame.setVisible(false);

            return false;
        }

        log("Upgrade completed successfully.");

        // After the modal completion dialog closes, init prints a message and exits.
        upgradeDoneFrame.centerOnScreen();
        upgradeDoneFrame.setModal(true);
        upgradeDoneFrame.showAndWait();

        return true;
    }

    /**
     * This method gets the filesystem path to the current site
     */
    String getLocalPath() {
        // Returns baseDir when no zone is selected, otherwise "baseDir/site/zone/" with a trailing
        // slash, e.g. "c:/websites/S1/Z1/", creating that directory if needed.
        String site = getSite();
        String zone = getZone();

        if (site.equals("") || zone.equals("")) {
            return baseDir;
        }

        String value = baseDir + "/" + site + "/" + zone + "/";

        ensureDirectory(value);

        return value;
    }

    /**
     * Returns true if path resolves to baseDirectory or a location below it.
     */
    private boolean isWithinDirectory(String baseDirectory, String path) {
        // Canonical paths resolve ".." and links, so ".../Z1/../../x" is judged by where it really
        // points.
        try {
            String base = new File(baseDirectory).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The separator suffix keeps a sibling like ".../Z10" from matching base ".../Z1".
            String prefix = base.endsWith(File.separator) ? base
                            : base + File.separator;

            return target.equals(base) || target.startsWith(prefix);
        }
        catch (IOException e) {
            return false;
        }
    }

    /**
     * This method prints status changes to console.
     */
    void printStatus(String status) {
        // The leading carriage return rewrites the current console line; a final period is added
        // if missing.
        System.out.print("\rSTATUS: " + status);

        if (!status.endsWith(".")) {
            System.out.print(".");
        }

        // Short messages are padded with spaces to cover longer text left from a previous status.
        if (status.length() < 60) {
            System.out.println("                  ");
        }
    }

    /**
     * This method adds entry to logList if Verbose mode is on.
     */
    void log(String msg) {
        // When verbose, the message goes to the console and, after the first run, to the log list
        // scrolled to its last line.
        if (verbose) {
            System.out.println(msg);

            if (!firstRun) {
                try {
                    frame.detailsPanel.logList.addItem(msg);

                    int sz = frame.detailsPanel.logList.getItemCount() - 1;

                    frame.detailsPanel.logList.select(sz);
                    frame.detailsPanel.logList.makeVisible(sz);
                }
                catch (Exception e) {
                }
            }
        }

        try {
            // Messages are buffered while the log is hidden or during the first run; the buffer
            // keeps only its last 5000 characters before each append.
            if (!verbose || firstRun) {

                // Trim logBuffer to 5K before adding the next line.
                int sz = logBuffer.length();

                if (sz > 5000) {
                    logBuffer = logBuffer.substring(sz - 5000);
                }

                logBuffer += msg + "\r\n";
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * This method queues retry operations.
     */
    void retryAction(int action) {
        // Shows a message for the retried action code, then queues it; code numbers match the
        // table in run().
        if (action == 1) {
            setStatusMessage("Retrying check out...");
        }
        else if (action == 2) {
            setStatusMessage("Retrying check in...");
        }
        else if (action == 3) {
            setStatusMessage("Retrying authentication...");
        }
        else if (action == 4) {
            setStatusMessage("Retrying status...");
        }
        else if (action == 5) {
            setStatusMessage("Finishing check in...");
        }
        else if (action == 6) {
            setStatusMessage("Retrying zone list...");
        }
        else if (action == 7) {
            setStatusMessage("Finishing check out...");
        }
        else if (action == 8) {
            setStatusMessage("Retrying logout...");
        }
        else if (action == 9) {
            setStatusMessage("Finishing check in...");
        }
        else if (action == 10) {
            setStatusMessage("Finishing check out...");
        }
        else if (action == 11) {
            setStatusMessage("Retrying authentication...");
        }
        else if (action == 12) {
            setStatusMessage("Retrying authentication...");
        }

        // kill is false: if a job is still pending the retry runs inline instead of on a new
        // thread.
        requestAction(action, false);
    }

    /**
     * This loads the server list.
     */
    boolean loadServerList() {
        // Mode 5 keeps the controls disabled while the login dialog is shown.
        setMode(5);

        // Server switching: next_server and next_basedir from webmst.ini replace the current
        // values (keeping them when absent) and are written back.
        if (nextServerPending) {
            nextServerPending = false;
            log("Reading server list...");
            serverIni = new Tinifile(baseDir, "webmst.ini");
            server = Webmaster.server = serverIni.getValue("next_server", server);
            baseDir = Webmaster.baseDir = serverIni.getValue("next_basedir", baseDir);
            serverIni.setValue("next_server", server);
            serverIni.setValue("next_basedir", baseDir);
        }

        boolean success = promptLogin();

        // During the first run a cancelled login ends the application; after success the window is
        // shown only when no command is pending.
        if (firstRun) {
            if (success) {
                if (command.equals("")) {
                    frame.fitWindow();
                    frame.setVisible(true);
                }
                else {
                    frame.setVisible(false);
                }
            }
            else {
                worker = null;
                frame.tryExit(null);
                return false;
            }
        }

        return success;
    }

    /**
     * This method queries the dropdown's string status.
     */
    String lookupZoneStatus(String site, String zone) {
        // zoneSites entries hold the site in the first 15 characters and the zone after them, e.g.
        // "S1" padded to 15 then "Z1"; the match returns that item's one-character marker.
        try {
            for (int i = 0; i < zoneCount; i++) {
                if ((zoneSites[i].length() > 15)
                        && ((zoneSites[i].substring(0, 15)).trim()).equals(
                                site)
                        && ((zoneSites[i].substring(15)).trim()).equals(zone)) {
                    return (zoneItems[i].substring(0, 1));
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException x) {}

        // " " (no marker) is returned when nothing matches or an array is too short.
        return " ";
    }

    /**
     * This method gets the list of zones from the server.
     */
    boolean fetchZones(boolean logon) {
        // Fetches the zone list, handles the server's negative length codes, and rebuilds the zone
        // arrays and list box when the reply changed.
        int listSize = 0;
        int secondAuth = 0;
        String data = "";

        boolean zonesFetched = false;

        // -----------------------------------------------
        // First, get info from the server regarding this workgroup.
        // -----------------------------------------------
        ConnectInfo ci = new ConnectInfo();

        // An unreachable server is reported with a retry hint; nothing else changes.
        if (!openConnection(ci, "get_zones()")) {
            report((serverUnavailable ? "Server unavailable.  "
                                      : "") + "Right click to retry...1",
                                                                true);

            return false;
        }

        dirlist_rmt remote = new dirlist_rmt("", ci.dataInput, ci.dataOutput,
                                             user);

        // -----------------------------------------------
        // Authorize user.
        // -----------------------------------------------
        if (!remote.sendRequest("AUTH", "", "", false)) {
            ci.close();
            setStatusMessage(remote.statusMessage);
            return false;
        }

        sessionCode = computeDigest(password, remote.authResponse);

        if (serverBuild > baseBuild) {
            // secondAuth records whether AUTH1 was used, which decides the retry on an expired
            // session below.
            secondAuth = 1;

            remote.sessionToken = sessionToken;

            remote.userId = authFrame.username.trim();

            if (!remote.sendRequest("AUTH1", "", "", false)) {
                ci.close();
                error = remote.statusMessage;
                updateZoneStatus(true);
                return false;
            }
        }

        remote.userId = sessionCode;

        // -----------------------------------------------
        // Send request for zone list.
        // -----------------------------------------------
        if (!remote.sendRequest("ZONES", "", "", true)) {
            ci.close();
            error = remote.statusMessage;
            serverBuild = remote.serverBuild;
            updateZoneStatus(true);
            return false;
        }

        // The ZONES reply carries the server build, which decides AUTH1, LOGIN and the
        // GETERR/GETSSN requests from now on.
        serverBuild = remote.serverBuild;
        listSize = remote.getListLength();

        if (listSize > 0) {
            data = remote.receiveList(listSize);
        }

        ci.close();

        if (serverBuild > baseBuild) {
            log("New server detected: version=" + serverBuild);

            // On a newer server the initial fetch also logs in and keeps the returned session
            // token.
            if (logon) {
                sessionToken = login(sessionToken);
            }
        }
        else {
            log("Old server detected.");
        }

        // -2 means the credentials were refused: a command-mode run logs out and exits with status
        // 1, otherwise the list is cleared and the user prompted again.
        if (listSize == -2) {
            error = "User information is incorrect.";

            if (!command.equals("")) {
                System.out.println("Error: " + error
                                   + ": exiting.");
                firstRun = false;  // the logout's run() must not exit first
                Webmaster.actionHandler.shutdown();
                System.exit(1);
            }

            data = "";
            zoneEntryCount = 0;
            updateZoneStatus(true);
            setMode(5);
            clearZoneList();
            success = false;

            boolean loginSucceeded = loadServerList();

            if (loginSucceeded) {
                // A successful new login repeats the whole fetch with login.
                return fetchZones(true);
            }
            else {
                report("Right click to retry...2", true);
            }

            return false;
        }
        else if (listSize == -3) {
            // -3 without AUTH1: the fetch is repeated once; serverBuild has just been updated from
            // this reply, so the retry sends AUTH1 if the server is newer.
            if (secondAuth == 0) {
                return fetchZones(false);
            }

            data = "";
            zoneEntryCount = 0;
            error = "TIMEOUT or LOGOUT: User must re-authenticate.";
            updateZoneStatus(true);
            setMode(5);    // reset
            clearZoneList();

            // Session expired after AUTH1: credentials are cleared, the login dialog shown, and on
            // success the instance is replaced carrying the queued or pending action.
            success = false;
            user = "";
            password = "";

            boolean loginSucceeded = loadServerList();
            int action = pendingAction;

            if (queuedAction != 0) {
                action = queuedAction;
                queuedAction = 0;
            }

            if (loginSucceeded) {
                Webmaster.mainFrame.replaceActions(action);
            }
            else {
                report("Right click to retry...3", true);
            }

            return false;
        }
        else if (listSize == 0) {
            // 0 means the user may see no zones; the list is cleared and the controls stay
            // disabled.
            data = "";
            zoneEntryCount = 0;
            error = "User " + user + " has access to no zones.";
            updateZoneStatus(true);
            report("Right click to retry...4", true);
            setMode(5);    // reset
            clearZoneList();
            success = false;

            return false;
        }

        // Unchanged list (or server unreachable): the arrays are kept and only the default zone is
        // reselected and saved.
        if ((data.equals(lastZones) && !(lastZones.equals("")))
                || serverUnavailable) {

            // Unchanged zone list.
            if (!data.equals("")) {
                zonesFetched = true;
                loadDefaultZone();
                saveDefaults();
            }
        }
        else {
            lastZones = data;

            int zn = 0;
            lines zoneLines = new lines(data);

            // One array slot per 59 characters of reply, e.g. 590 characters give 10 slots.
            zoneEntryCount = (data.length() / 59);

            zoneItems = new String[zoneEntryCount];

            zoneSites = new String[zoneEntryCount];

            zoneOwners = new String[zoneEntryCount];

            success = false;
            clearZoneList();

            if (zoneEntryCount > 0) {
                String line;

                do {
                    line = zoneLines.nextLine();

                    // Zone records are at least 111 characters and do not start with four spaces:
                    // columns 0-29 site field, 30-69 owner, 70 flag, 71-110 holder.
                    if ((line != null) && !line.equals("")
                            && (line.length() >= 111)
                            && !line.startsWith("    ")) {
                        try {
                            zoneOwners[zn] = line.substring(30, 70).trim();
                        }
                        catch (Exception e) {
                            zoneOwners[zn] = "";
                        }

                        try {
                            zoneSites[zn] = line.substring(0, 30).trim();
                        }
                        catch (Exception e) {
                            zoneSites[zn] = "";
                        }

                        zoneItems[zn] = "";

                        String prefix = " ";
                        String flag = "";
                        String owner = "";

                        try {
                            flag = line.substring(70, 71);
                        }
                        catch (Exception e) {
                            log("get_zones()#1: " + e);
                        }

                        // With zone status shown and flag "1", the marker is "*" when the holder
                        // is this user and "+" for anyone else, e.g. "*S1 - Z1".
                        if (flag.equals("1") && Webmaster.zoneStatus) {
                            try {
                                owner = line.substring(71, 111).trim();
                            }
                            catch (Exception e) {
                                log("get_zones()#2: " + e);
                            }

                            if (owner.equals(user)) {
                                prefix = "*";
                            }
                            else {
                                prefix = "+";
                            }
                        }

                        // Display text is marker, trimmed site, " - ", zone; getSite and getZone
                        // split it at " - ".
                        try {
                            zoneItems[zn] = prefix + line.substring(0, 15).trim()
                                               + " - " + zoneSites[zn].substring(15)
                                                   .trim();
                        }
                        catch (Exception e) {
                            log("get_zones()#3: " + e);
                        }

                        if (!zoneItems[zn].equals("")) {
                            frame.detailsPanel.zoneList.addItem(zoneItems[zn]);
                            success = true;
                        }

                        try {
                            // The next slot is set to "" so a following skipped line leaves an
                            // empty string rather than null; past the array end the catch ignores
                            // it.
                            zoneItems[zn + 1] = "";
                        }
                        catch (Exception e) {}
                    }

                    // zn advances on every line, skipped or not, so array indexes follow line
                    // positions.
                    zn++;
                } while ((line != null) && !line.equals(""));

                // The iteration that reads the terminating line also advances zn, so three records
                // followed by a null read give zn 4 and zoneCount 3.
                zoneCount = zn - 1;

                if (success) {
                    loadDefaultZone();
                    saveDefaults();
                }

                zonesFetched = true;
            }
        }

        if (!zonesFetched) {
            report("Zone list request failed.", true);
        }

        return zonesFetched;
    }

    /**
     * This method allows retrieving session-specific error messages
     */
    String getServerError() {
        // Asks for the error recorded for this session key; returns "" when there is none, on
        // older builds, or when the connection fails.
        ConnectInfo ci = new ConnectInfo();

        try {
            if (!openConnection(ci, "geterr()")) {
                return "";
            }

            dirlist_rmt remote = new dirlist_rmt("", ci.dataInput, ci.dataOutput, "");

            // Older servers are not sent GETERR; errorText from the fresh handler is then returned
            // as is.
            if (serverBuild >= errorBuild) {
                if (!remote.sendCommand("GETERR", "", "", false, sessionKey)) {
                    ci.close();
                    error = remote.statusMessage;
                    updateZoneStatus(true);
                    return "";
                }
            }
            else {
                printStatus("Server doesn't support session error retrieval.");
            }

            // Close ci.socket...
            if (ci.dataInput != null) {
                ci.dataInput.close();
            }

            if (ci.dataOutput != null) {
                ci.dataOutput.flush();
                ci.dataOutput.close();
            }

            if (ci.socket != null) {
                ci.socket.close();
            }

            // The error text is reduced to a "./" path so the finishing checkout can flag entries
            // after the failing file.
            if (!(remote.errorText.equals(""))) {
                lastErrorText = extractSubpath(remote.errorText);
            }

            return remote.errorText;
        }
        catch (Exception e) {
            log("geterr()#1 exception: " + e);

            // Streams are closed the same way on the error path; a failure while closing is only
            // logged.
            try {
                if (ci.dataInput != null) {
                    ci.dataInput.close();
                }

                if (ci.dataOutput != null) {
                    ci.dataOutput.flush();
                    ci.dataOutput.close();
                }

                if (ci.socket != null) {
                    ci.socket.close();
                }
            }
            catch (IOException ex) {
                log("geterr()#2 exception: " + ex);
            }

            return "";
        }
    }

    /**
     * This method retrieves the session key from the server.
     */
    String getSessionKey(ConnectInfo ci) {
        // Asks for a session key on the connection already open and authenticated; older builds
        // and failures give "".
        dirlist_rmt remote = null;

        try {
            if (serverBuild >= errorBuild) {
                remote = new dirlist_rmt("", ci.dataInput, ci.dataOutput, "");

                if (!remote.sendRequest("GETSSN", "", "", false)) {
                    error = remote.statusMessage;
                    updateZoneStatus(true);
                    return "";
                }
            }
            else {
                printStatus("Server doesn't support session keys.");
            }

            if (remote != null) {
                return remote.ssn;
            }
        }
        catch (Exception e) {
            log("getssn()#1 exception: " + e);
        }

        return "";
    }

    /**
     * Get message digest.
     *
     * Encode password with authResponse and compute digest
     */
    String computeDigest(String password, String authResponse) {
        // The password is padded with spaces or cut to exactly 40 characters and the challenge to
        // 16; e.g. "ABC" becomes "ABC" plus 37 spaces.
        String paddedPassword = (password
                            + "                                        ").substring(0, 40);

        String challenge = (authResponse + "                    ").substring(0, 16);

        sha = new SHAinfo();

        // The mixed bytes from xorEncode go through sha.sha1Token; a null result is reported and
        // replaced by "".
        String mixed = xorEncode(paddedPassword, challenge);

        String digest = sha.sha1Token(mixed);

        if (digest == null) {
            report("SHAinfo.getDigest() internal error.  "
                   + "Restart Webmaster.", true);

            digest = "";
        }

        return digest;
    }

    /**
     * Copies startup settings from the Webmaster globals, checks for an upgrade, then queues
     * either the login prompt (first run) or authentication with carried credentials.
     */
    void init()
            throws Exception {
        baseDir = Webmaster.baseDir;
        server = Webmaster.server;
        pendingUser = Webmaster.user;
        pendingPass = Webmaster.password;
        command = Webmaster.command;

        hsmPath = Webmaster.hsmPath;
        hsmServer = Webmaster.hsmServer;
        upgradeEnabled = Webmaster.autoUpgrade;
        forceUpgrade = Webmaster.forceUpgrade;

        ensureDirectory(baseDir);

        // An info dialog present means the first start: it is closed; a replacement instance skips
        // the first-run handling and the upgrade check.
        if (owner.infoDialog != null) {
            owner.infoDialog.setVisible(false);
            owner.infoDialog = null;
        }
        else {
            firstRun = false;
            upgradeChecked = true;
        }

        // Check for current versions and upgrade if necessary.
        if (checkUpgrade()) {
            System.out.println("Client upgrade complete.  Restart Webmaster.");
            System.exit(0);
        }

        // Missing base directory or server, or errors from startup, show the window and stop
        // without connecting.
        if (baseDir.equals("") || server.equals("")
                || !(errorLog.equals(""))) {
            for (int i = 0; i < 10; i++) {
                frame.fitWindow();
            }

            frame.setVisible(true);
            return;
        }

        // The first run hides the window and queues connect (11), which prompts for login; later
        // instances go straight to authentication (3).
        if (firstRun) {
            frame.setVisible(false);
            requestAction(11, true);
        }
        else {
            requestAction(3, true);
        }
    }

    /**
     * This is called to clear the status list.
     */
    void clearStatusList() {
        // Emptying is skipped when the list has no items.
        if (frame.detailsPanel.logList.getItemCount() > 0) {
            frame.detailsPanel.logList.removeAll();
        }
    }

    /**
     * This method loads the default zone from the user's .ini file and
     * selects it.
     */
    void loadDefaultZone() {
        // Reads DefaultSite and DefaultZone from the per-user ini; each missing value falls back
        // to the first zone record.
        String site = "";
        String zone = "";
        String status = "";

        if (localIni == null) {
            return;
        }

        defaultSite = localIni.getValueOrEmpty("DefaultSite");
        defaultZone = localIni.getValueOrEmpty("DefaultZone");

        try {
            // With no zone records a 30-space placeholder is used so the substrings below do not
            // throw, giving empty site and zone.
            status = zoneSites[0];
        }
        catch (Exception e) {
            status = "                              ";
        }

        if (defaultSite.equals("")) {
            site = status.substring(0, 15).trim();
            defaultSite = site;
        }

        if (defaultZone.equals("")) {
            zone = status.substring(15).trim();
            defaultZone = zone;
        }

        // The current marker is looked up so the selection text matches the list item exactly.
        status = lookupZoneStatus(defaultSite, defaultZone);
        selectZoneEntry(defaultSite, defaultZone, status);
    }

    /**
     * This method adds items to logList.
     */
    void addLogLine(String line) {
        // Adds the line to the log list and scrolls to it; in command mode it is also printed to
        // the console.
        frame.detailsPanel.logList.addItem(line);

        int sz = frame.detailsPanel.logList.getItemCount() - 1;

        frame.detailsPanel.logList.select(sz);
        frame.detailsPanel.logList.makeVisible(sz);

        if (!command.equals("")) {
            System.out.println(line);
        }
    }

    /**
     * This method sends login info to server.
     */
    String login(String sessionToken) {
        // Sends LOGIN with the current token and returns the server's new token, or the old one
        // when the request fails or no connection opens.
        ConnectInfo ci = new ConnectInfo();

        if (openConnection(ci, "login()")) {
            dirlist_rmt remote = new dirlist_rmt("", ci.dataInput,
                                                 ci.dataOutput, user);

            remote.sessionToken = sessionToken;

            try {
                // The catch covers a login dialog that is not available, sending an empty user id
                // instead.
                remote.userId = authFrame.username.trim();
            }
            catch (Exception e) {
                e.printStackTrace();
                remote.userId = "";
            }

            if (!remote.sendRequest("LOGIN", "", "", false)) {
                setStatusMessage(remote.statusMessage);
            }
            else {
                sessionToken = remote.sessionToken;
            }

            ci.close();
        }

        return sessionToken;
    }

    /**
     * This method force-logs-out current user.
     */
    void shutdown() {
        // Only servers newer than baseBuild are sent a logout.
        if (serverBuild <= baseBuild) {
            log("Unknown server: logout not attempted.");
            return;
        }

        // Logout runs as action 8; the caller waits up to 5 seconds for it before the worker is
        // stopped.
        requestAction(8, false);

        try {
            worker.join(5000);
        }
        catch (Exception e) {}

        if (worker != null) {
            worker.stop();
            worker = null;
        }
    }

    /**
     * This method handles connecting to server.
     */
    boolean openConnection(ConnectInfo ci, String context) {
        // Connects to the server string, which may be "host" or "host:port"; true means the socket
        // and all four streams are ready.
        serverUnavailable = false;

        try {

            ci.socket = null;

            try {
                String host = server;
                int portIndex = host.indexOf(":");

                if (portIndex != -1) {
                    String portText = host.substring(portIndex + 1);

                    host = host.substring(0, portIndex);

                    // Override the port.
                    int oldPort = port;

                    // e.g. "example.org:8080" connects to example.org on 8080; an unparseable port
                    // logs and keeps the previous one.
                    try {
                        port = Integer.parseInt(portText);
                    }
                    catch (Exception iex) {
                        log("#1: Invalid port supplied: '" + portText + "'");
                        port = oldPort;
                    }
                }

                // The URL only serves to extract the host name for the socket.
                serverUrl = new URL("http://" + host);
                ci.socket = new Socket(serverUrl.getHost(), port);
            }
            catch (ConnectException cex) {
                // A refused connection with a blank server asks for a server name; otherwise the
                // server is flagged unavailable.
                if (server.equals("")) {
                    report("#3: You must supply a server name or IP address.",
                           true);
                }
                else {
                    report("#4: Unable to connect to host '"
                           + serverUrl.getHost() + "' on port " + port + ".",
                                                                         true);
                    serverUnavailable = true;
                }
            }

            if ((ci.socket != null) && !serverUnavailable) {
                // Buffered streams under DataInputStream and DataOutputStream; ci.input is kept so
                // file bodies can be read from it directly.
                ci.input = new BufferedInputStream(ci.socket.getInputStream());
                ci.dataInput = new DataInputStream(ci.input);
                ci.output = new BufferedOutputStream(ci.socket.getOutputStream());
                ci.dataOutput = new DataOutputStream(ci.output);
                return true;
            }
        }
        catch (Exception e) {
            // Any other failure (unknown host, I/O) is logged and also flags the server
            // unavailable.
            log("#5: " + context + ": Error: " + e);
            report("#6: Unable to connect to host '" + serverUrl.getHost()
                   + "' on port " + port + ".", true);
            serverUnavailable = true;
        }

        return false;
    }

    /**
     * This method ensures that base dir exists.
     */
    void ensureDirectory(String dirName) {
        // A filer with no item count, progress bar or base path is enough to create the directory.
        try {
            filer f = new filer(0, null, "");
            f.makeDirectory(dirName);
        }
        catch (Exception e) {
            report("Error: Unable to access the local filesystem: " + e, true);
        }
    }

    /**
     * This starts or stops requests.
     */
    void onZoneList(ActionEvent e) {
        // Action 6 reloads the zone list with controls disabled.
        clearStatusList();
        requestAction(6, false);
    }

    /**
     * This starts or stops requests.
     */
    void onReauthenticate(ActionEvent e) {
        clearStatusList();
        // Action 12 lets the main frame restart authentication.
        requestAction(12, false);
    }

    /**
     * This starts or stops requests.
     */
    void onNextServer(ActionEvent e) {
        // Same as reauthentication, but the next login first switches to next_server and
        // next_basedir.
        nextServerPending = true;
        clearStatusList();
        requestAction(12, false);
    }

    /**
     * This toggles verbosity.
     */
    void onToggleLog(ActionEvent e) {
        // Turning the log on replays buffered lines to the console and the list, then empties the
        // buffer.
        verbose = !verbose;

        if (verbose) {
            lines bufferLines = new lines(logBuffer);

            String line = "";

            while ((line = bufferLines.nextLine()) != null) {
                System.out.println(line);
                frame.detailsPanel.logList.addItem(line);
            }

            int sz = frame.detailsPanel.logList.getItemCount() - 1;

            frame.detailsPanel.logList.select(sz);
            frame.detailsPanel.logList.makeVisible(sz);
            logBuffer = "";
        }
    }

    /**
     * This shows the About frame.
     */
    void onAbout(ActionEvent e) {
        MessageBox m = new MessageBox(
                frame, "About Webmaster",
                "Strategi Webmaster " + versionTag);

        // Shows the version tag in a message box.
        m.setVisible(true);
    }

    /**
     * This method creates workerthread and starts it.
     */
    void startThread(int action) {
        // Refuses to start while another action is pending; requestAction clears pendingAction
        // first when a kill is wanted.
        if (pendingAction != 0) {
            return;
        }
        pendingAction = action;

        running = false;
        paused = false;

        // Any previous worker is stopped before a new one is created.
        if (worker != null) {
            try {
                worker.stop();
            }
            catch (Exception e) {
                log("stop#1 failed.");
            }
        }

        // Action 0 only stops the worker: e.g. requestAction(0, true) clears pendingAction, stops
        // the thread and leaves worker null.
        if (pendingAction == 0) {
            worker = null;
        }
        else {
            worker = new Thread(this);

            try {
                // The worker is a daemon only without a command, so in command mode the JVM stays
                // up until it finishes.
                worker.setDaemon(command.equals(""));
            }
            catch (Exception e) {
                log("setDaemon#1 failed.");
            }

            try {
                worker.start();
            }
            catch (Exception e) {
                log("start()#1 failed.");
            }
        }
    }

    /**
     * This is called to queue operations.
     */
    void requestAction(int action, boolean kill) {
        // Queues an action: with kill, or when idle, it runs on a new worker thread.
        if (kill) {
            pendingAction = 0;
        }

        if (pendingAction == 0) {
            startThread(action);
        }
        else {
            // When busy and not killing, the new action replaces the pending one and runs inline
            // on the caller's thread, with running cleared so run() passes its guard.
            pendingAction = action;
            running = false;
            run();
        }
    }

    /**
     * This method sets the selection list based on standard params.
     */
    int parseCommand(String command) {
        // Maps a command-line command to an action and sets the refresh checkbox; unknown commands
        // give 0.
        int action = 0;

        if (command.startsWith("checkin")) {
            action = 2;
            frame.detailsPanel.refreshCheck.setState(false);
        }
        else if (command.startsWith("checkout")) {
            action = 1;
            frame.detailsPanel.refreshCheck.setState(false);
        }
        else if (command.startsWith("refresh")) {
            // "refresh" is a check-in with the refresh checkbox set.
            action = 2;
            frame.detailsPanel.refreshCheck.setState(true);
        }
        else if (command.startsWith("getzone")) {
            action = 13;
            frame.detailsPanel.refreshCheck.setState(false);
        }

        // An argument after "=" names site and zone separated by "/" or ",", e.g. "checkout=S1/Z1"
        // gives action 1 and selects "S1 - Z1".
        if (action != 0) {
            String pair = "";
            int equals = command.indexOf("=");

            if (equals != -1) {
                pair = command.substring(equals + 1);

                int i = pair.indexOf("/");

                if (i == -1) {
                    i = pair.indexOf(",");
                }

                if (i != -1) {
                    selectZoneByName(pair.substring(0, i),
                                     pair.substring(i + 1));
                }
            }
        }

        return action;
    }

    /**
     * This method parses paths -- trying multiple /'s if neccesary.
     */
    String extractSubpath(String fullPath) {
        // Turns a server error message into a "./"-relative path; text without "/" gives "".
        String filePath = "";

        if (fullPath.indexOf('/') == -1) {
            return filePath;
        }

        int delim = '/';

        // Drops up to five leading "/"-separated parts; with fewer slashes it stops removing when
        // none are left.
        for (int i = 0; i < 5; i++) {
            int k = fullPath.indexOf(delim);

            if (k != -1) {
                fullPath = fullPath.substring(k + 1);
            }
        }

        // The path ends at the first single quote, or double quote if there is none; e.g. "x
        // '/a/b/c/d/e/f.htm'" gives "./e/f.htm".
        int j = fullPath.indexOf('\'');

        if (j == -1) {
            j = fullPath.indexOf('\"');
        }

        if (j != -1) {
            fullPath = fullPath.substring(0, j);
        }

        filePath = "./" + fullPath;

        return filePath;
    }

    /**
     * This method adds error messages to error list.
     */
    void appendError(String error) {
        report(error, true);
        // errorLog is what init checks and showErrors reports after the first authentication.
        errorLog += error + "\n";
    }

    /**
     * This method updates status of zone entries.
     */
    void renameZoneEntries(String marker) {
        // Gives the selected zone's entry the new marker, rebuilds the list box from zoneItems and
        // reselects it; e.g. marker "*" turns " S1 - Z1" into "*S1 - Z1".
        String site = getSite();
        String zone = getZone();
        String name = site + " - " + zone;
        String zoneItem = marker + name;

        clearZoneList();

        try {
            for (int i = 0; i < zoneCount; i++) {
                if (zoneItems[i].length() > 0) {
                    try {
                        if (zoneItems[i].substring(1).equals(name)) {
                            zoneItems[i] = zoneItem;
                        }
                    }
                    catch (Exception e) {}

                    frame.detailsPanel.zoneList.addItem(zoneItems[i]);
                }
            }

            frame.detailsPanel.zoneList.select(zoneItem);
            setSelection(zoneItem);
        }
        catch (ArrayIndexOutOfBoundsException x) {}
    }

    /**
     * Runs the pending action, then resets the worker state and
     * dispatches any queued action.
     */
    public void run() {
        // Guard against running the same job twice; callers that re-enter on purpose clear running
        // first.
        if (running) {
            return;
        }

        running = true;

        // The progress bar starts each job at zero and hidden.
        frame.detailsPanel.progress.setPercent(0);
        frame.detailsPanel.progress.hidePercent();

        if (getLocalPath() == "") {
            setStatusMessage("Invalid selection!");
            worker.stop();
            worker = null;
        }

        // Dispatch table for the action codes; code 12 is handled by the main frame.
        if (pendingAction == 1) {
            runCheckout();
        }
        else if (pendingAction == 2) {
            runCheckin();
        }
        else if (pendingAction == 3) {
            authenticate();
        }
        else if (pendingAction == 4) {
            refresh();
        }
        else if (pendingAction == 5) {
            finishCheckin(1);
        }
        else if (pendingAction == 6) {
            reset();
        }
        else if (pendingAction == 7) {
            finishCheckout(1);
        }
        else if (pendingAction == 8) {
            logout();
        }
        else if (pendingAction == 9) {
            finishCheckin(0);
        }
        else if (pendingAction == 10) {
            finishCheckout(0);
        }
        else if (pendingAction == 11) {
            connect();
        }
        else if (pendingAction == 12) {
            Webmaster.mainFrame.restartAuth();
        }
        else if (pendingAction == 13) {
            runGetZone();
        }

        // Idle controls are enabled only if the zone list loaded.
        setMode(success ? 0 : 9);

        // A beep, when enabled, marks the end of a transfer, cancel or finishing step.
        if (((pendingAction == 1) || (pendingAction == 2)
                    || (pendingAction == 5) || (pendingAction == 7)
                    || (pendingAction == 9) || (pendingAction == 10)
                    || (pendingAction == 13)) && Webmaster.beep) {
            frame.getToolkit().beep();
        }

        // The worker state is reset before any queued retry so that the retry starts a fresh
        // thread.
        pendingAction = 0;
        running = false;
        paused = false;
        worker = null;

        // In command mode the application exits after the first job.
        if (!command.equals("") && firstRun) {
            firstRun = false;
            frame.tryExit(null);
        }

        // The carried-over action is taken and cleared, so it is retried only once.
        int queuedAction = this.queuedAction;

        this.queuedAction = 0;

        if (queuedAction != 0) {
            retryAction(queuedAction);
        }
    }

    /**
     * This method saves the last-used site/zone to user's .ini file
     */
    void saveDefaults() {
        if (localIni == null) {
            return;
        }

        // Stores the selected site and zone as defaults for the next login of this user.
        localIni.setValue("DefaultSite", getSite());
        localIni.setValue("DefaultZone", getZone());
    }

    /**
     * Xoring bits/calculating message digest.
     */
    String xorEncode(String buffer, String key) {
        // Each text byte is XORed with the key byte at the same position, the key repeating; e.g.
        // a 40-byte text and 16-byte key use key positions 0-15, 0-15, 0-7.
        byte[] textBuffer = buffer.getBytes();
        byte[] keyBuffer = key.getBytes();
        int textLength = buffer.length();
        int keyLength = key.length();
        int keyItem = 0;
        byte old = (byte) (255);
        int i = 0;

        byte[] outBuffer = new byte[61];

        for (i = 0; i < textLength; i++) {
            textBuffer[i] = (byte) (textBuffer[i] ^ keyBuffer[keyItem]);
            keyItem++;

            if (keyItem >= keyLength) {
                keyItem = 0;
            }
        }

        // Second pass chains the bytes: each is XORed with the previous result, starting from
        // 0xFF.
        for (i = 0; i < textLength; i++) {
            textBuffer[i] = (byte) (textBuffer[i] ^ old);
            old = textBuffer[i];
        }

        // encodeBits writes at most 60 bytes into the 61-byte buffer; the result is its first 59
        // characters.
        sha.encodeBits(textBuffer, textLength, outBuffer, outBuffer.length - 1);

        return (new String(outBuffer)).substring(0, 59);
    }

    /**
     * This method is called to get the selected zone's string.
     */
    void selectZoneFromList() {
        // The list box index is mapped straight into zoneItems, which the list was built from.
        selectZoneAt(frame.detailsPanel.zoneList.getSelectedIndex());
    }

    /**
     * This method may be used to look up selected zone.
     */
    void selectZoneAt(int index) {
        // An index past the array, a null slot or an empty item clears the selection.
        if (zoneItems.length <= index) {
            setSelection("");
            return;
        }

        if (zoneItems[index] == null) {
            setSelection("");
            return;
        }
        else if (zoneItems[index].length() > 0) {
            setSelection(zoneItems[index]);
        }
        else {
            setSelection("");
        }
    }

    /**
     * This method sets the selected zone entry.
     */
    void setSelection(String s) {
        selection = s;
    }

    /**
     * This method sets the selection list based on standard params.
     */
    void selectZoneByName(String site, String zone) {
        // Matches items ignoring their one-character marker; the last match wins, and the default
        // is saved either way.
        String name = site + " - " + zone;

        try {
            for (int i = 0; i < zoneCount; i++) {
                if (zoneItems[i].length() > 0) {
                    try {
                        if (zoneItems[i].substring(1).equals(name)) {
                            selectZoneAt(i);
                        }
                    }
                    catch (Exception e) {}
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException x) {}

        saveDefaults();
    }

    /**
     * This method adjusts the state of some other components.
     */
    void setButtons(String checkoutLabel, String checkoutTip,
                            boolean checkoutState, String checkinLabel,
                            String checkinTip, boolean checkinState,
                            String refreshLabel, String refreshTip,
                            boolean refreshState, boolean refreshCheckState,
                            boolean listState, boolean zoneState) {
        // The "tip" argument is set as each button's text beside its label.
        frame.checkOutButton.setLabel(checkoutLabel);
        frame.checkOutButton.setText(checkoutTip);
        frame.checkOutButton.setEnabled(checkoutState);
        frame.checkInButton.setLabel(checkinLabel);
        frame.checkInButton.setText(checkinTip);
        frame.checkInButton.setEnabled(checkinState);
        frame.refreshButton.setEnabled(refreshState);
        frame.zoneButton.setEnabled(zoneState);
        frame.detailsPanel.refreshCheck.setEnabled(refreshCheckState);
        frame.detailsPanel.zoneList.setEnabled(listState);
    }

    /**
     * This changes the look of the form.
     */
    void setMode(int status) {
        // Mode table: 0 idle, 1 check-out running, 2 check-in running, 3 and 4 finishing
        // (disabled), 5 all disabled, 6 and 7 paused, 8 re-enable after a warning, 9 disabled with
        // normal labels.
        String checkOutLabel = "Check Out";
        String checkOutTip = "Replace contents of local web zone with contents of server web zone.";
        String checkInLabel = "Check In";
        String checkInTip = "Replace contents of server web zone with contents of local web zone.";
        String cancel = "Cancel";
        String pause = "Pause";
        String resume = "Resume";
        String bandwidthNote = " to free up bandwidth.";
        String refreshLabel = " Refresh   ";
        String refreshTip = "Refresh (auto Check-out following Check-in)";

        frame.detailsPanel.logList.setEnabled(true);

        if (status == 0) {
            setButtons(
                    checkOutLabel, checkOutTip, true, checkInLabel, checkInTip,
                    true, refreshLabel, refreshTip, true, false, true, true);
        }
        else if (status == 1) {
            // During a check-out the check-out button becomes Cancel and the check-in button
            // Pause.
            setButtons(
                    cancel, cancel + " " + checkOutLabel, true, pause,
                    pause + " " + checkOutLabel + bandwidthNote, true, refreshLabel,
                    refreshTip, false, false, false, false);
        }
        else if (status == 2) {
            // During a check-in the roles swap: check-out button is Pause, check-in button Cancel.
            setButtons(
                    pause, pause + " " + checkInLabel + bandwidthNote, true, cancel,
                    cancel + " " + checkInLabel, true, refreshLabel, refreshTip,
                    false, false, false, false);
        }
        else if (status == 3) {
            setButtons(
                    cancel, cancel + " " + checkOutLabel, false, pause,
                    pause + " " + checkOutLabel + bandwidthNote, false, refreshLabel,
                    refreshTip, false, false, false, false);
        }
        else if (status == 4) {
            setButtons(
                    pause, pause + " " + checkInLabel + bandwidthNote, false, cancel,
                    cancel + " " + checkInLabel, false, refreshLabel,
                    refreshTip, false, false, false, false);
        }
        else if (status == 5) {
            // Mode 5 changes only enablement, keeping whatever labels are shown.
            frame.checkOutButton.setEnabled(false);
            frame.checkInButton.setEnabled(false);
            frame.refreshButton.setEnabled(false);
            frame.zoneButton.setEnabled(false);
            frame.detailsPanel.zoneList.setEnabled(false);
        }
        else if (status == 6) {
            // Paused check-out: the check-in button offers Resume.
            setButtons(
                    cancel, cancel + " " + checkOutLabel, true, resume,
                    resume + " " + checkOutLabel, true, refreshLabel,
                    refreshTip, false, false, false, false);
        }
        else if (status == 7) {
            setButtons(
                    resume, resume + " " + checkInLabel, true, cancel,
                    cancel + " " + checkInLabel, true, refreshLabel,
                    refreshTip, false, false, false, false);
        }
        else if (status == 8) {
            // After the user continues past a conflict warning, both buttons become usable again
            // for cancel or pause.
            frame.checkOutButton.setEnabled(true);
            frame.checkInButton.setEnabled(true);
        }
        else if (status == 9) {
            setButtons(
                    checkOutLabel, checkOutTip, false, checkInLabel, checkInTip,
                    false, refreshLabel, refreshTip, false, false, false,
                    false);
        }
    }

    /**
     * This method highlights the matching status entry
     */
    void selectZoneEntry(String site, String zone, String status) {
        // e.g. status "*", site "S1", zone "Z1" select "*S1 - Z1"; the title then shows site,
        // owner and server.
        String item = status + site.trim() + " - " + zone.trim();

        frame.detailsPanel.zoneList.select(item);
        setSelection(item);
        frame.setTitle("BusinessLink/WEBMASTER (" + getSite() + " - "
                       + getZoneOwner() + " on " + server + ")");
    }

    /**
     * This method adjusts the label of the local item.
     */
    void setStateText(String text) {
        frame.detailsPanel.stateLabel.setText(text);
    }

    /**
     * This method adds error messages to log.
     */
    void showErrors() {
        report(errorLog, true);
    }

    /**
     * This method adjusts the label of status combo box.
     */
    void setStatusMessage(String value) {
        // Every status message is also logged; an empty one leaves the label unchanged.
        log(value);

        if (!value.equals("")) {
            frame.statusLabel.setText(value);
        }

        // "Ready" while "Updating..." is shown ends a status refresh: state is reset and the
        // worker stopped; on the worker itself this ends the thread here, before the rest of
        // run().
        if (value.startsWith("Ready")
                && frame.detailsPanel.stateLabel.getText().equals(
                    "Updating...")) {
            setStateText("");
            pendingAction = 0;
            running = false;
            paused = false;
            worker.stop();
            worker = null;
        }
    }

    /**
     * This method adds entry to logList.
     */
    void report(String value, boolean addToLog) {
        if (addToLog) {
            addLogLine(value);
        }

        setStatusMessage(value);
    }

    /**
     * Returns the site of the selected zone entry.
     */
    String getSite() {
        String site = "";
        // e.g. "*S1 - Z1" gives "S1": the text after the marker up to " - ".
        int i = selection.indexOf(" - ");

        if (i == -1) {
            return "";
        }

        try {
            site = selection.substring(1, i);
        }
        catch (Exception e) {}

        return site;
    }

    /**
     * Returns the zone of the selected zone entry.
     */
    String getZone() {
        String zone = "";

        // e.g. "*S1 - Z1" gives "Z1": everything after " - ".
        int i = selection.indexOf(" - ");

        if (i == -1) {
            return "";
        }

        try {
            zone = selection.substring(i + 3);
        }
        catch (Exception e) {}

        return zone;
    }

    /**
     * Returns the owner of the selected zone entry.
     */
    String getZoneOwner() {
        // Finds the selected item ignoring its marker; with no match the index runs past the array
        // and the owner is "".
        if (zoneItems == null) {
            return "";
        }

        int i = 0;

        for (; i < zoneItems.length; i++) {
            try {
                if (zoneItems[i].substring(1).equals(selection.substring(1))) {
                    break;
                }
            }
            catch (Exception ex) {}
        }

        String owner = "";

        try {
            owner = zoneOwners[i];
        }
        catch (Exception ex) {}

        return owner;
    }

    /**
     * Asks whether to upgrade; shows the progress frame if accepted.
     */
    boolean showUpgradeNotice() {
        // cancelled starts true, so closing the notice without an answer declines the upgrade.
        upgradeFrame =
                new upgd_frame(frame,
                               "Webmaster Upgrade Notification",
                               false, 0);

        upgradeFrame.cancelled = true;
        upgradeFrame.responded = false;
        upgradeFrame.centerOnScreen();
        upgradeFrame.setModal(true);
        upgradeFrame.showAndWait();

        boolean cancelled = upgradeFrame.cancelled;

        // Accepting shows a progress frame, which checkUpgrade hides on any failure.
        if (!cancelled) {
            upgradeFrame =
                    new upgd_frame(frame,
                                   "Webmaster Upgrade Progress",
                                   false, 1);

            upgradeFrame.centerOnScreen();
            upgradeFrame.setVisible(true);

            log("Upgrading...");
        }

        return !cancelled;
    }

    /**
     * This method may be used to confirm conflict resolutions.
     */
    boolean confirmConflict(boolean receive) {
        // Returns true to cancel; in command mode it always cancels without asking.
        if (!command.equals("")) {
            return true;
        }

        if (warnFrame == null) {
            warnFrame = new warn_frame(frame, "Status Change Conflict", false);
            warnFrame.pack();
        }

        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();

        warnFrame.setLocation(((screen.width - warnFrame.getSize().width)
                               / 2),
                              ((screen.height - warnFrame.getSize().height)
                               / 2)
        );

        warnFrame.cancelled = true;
        warnFrame.responded = false;

        String operation = "Check ";
        String past = "Checked ";
        String present = "Being checked ";

        if (receive) {
            warnFrame.setOperation(operation + "Out (" + getSite() + " - "
                                   + getZone() + ")");
            warnFrame.setWarnings(
                "If you continue with the check-out, the directories and files on the server will",
                "replace those on your PC.");
        }
        else {
            warnFrame.setOperation(operation + "In (" + getSite() + " - "
                                   + getZone() + ")");
            warnFrame.setWarnings(
                "If you continue with the check-in, the directories and files on your PC will",
                "replace those on the server.");
        }

        // A zone never checked in or out continues without showing the dialog.
        if (stateCode == 0) {    // check-in
            if (lastUser.equals("") || lastUser.startsWith("          ")) {
                warnFrame.setStatus("Never previously checked in or out");

                warnFrame.cancelled = false;
                warnFrame.responded = true;

                return warnFrame.cancelled;
            }
            else {
                warnFrame.setStatus(past + "In by " + lastUser);
            }
        }
        else if (stateCode == 1) {    // check-out
            if (lastUser.equals("") || lastUser.startsWith("          ")) {
                warnFrame.setStatus(past + "Out to unknown user!  (Username='"
                                    + lastUser + "')");
            }
            else {
                warnFrame.setStatus(past + "Out to " + lastUser);
            }
        }
        else if (stateCode == 2) {    // check-in progress
            if (lastUser.equals("") || lastUser.startsWith("          ")) {
                warnFrame.setStatus(present + "in by unknown user!  (Username='"
                                    + lastUser + "')");
            }
            else {
                warnFrame.setStatus(present + "in by " + lastUser);
            }
        }
        else if (stateCode == 3) {    // check-out progress
            if (lastUser.equals("") || lastUser.startsWith("          ")) {
                warnFrame.setStatus(present + "out by unknown user!  "
                                    + "(Username='" + lastUser + "')");
            }
            else {
                warnFrame.setStatus(present + "out by " + lastUser);
            }
        }
        else if (stateCode == 4) {    // Invalid server sitestate file.
            warnFrame.setStatus("Server's sitestate.dat may be corrupt!");
        }
        else {
            warnFrame.setStatus("Invalid state (" + stateCode
                                + ") received from server!");
        }

        warnFrame.centerOnScreen();
        // The dialog is non-modal but showAndWait is used before the answer is read.
        warnFrame.setModal(false);
        warnFrame.showAndWait();

        // Continuing re-enables both buttons so the running transfer can be cancelled or paused.
        if (!warnFrame.cancelled) {
            setMode(8);
        }

        return warnFrame.cancelled;
    }

    /**
     * This method adjusts the label of status combo box
     */
    boolean updateZoneStatus(boolean overrideError) {
        // Asks the server for the selected zone's state and shows it; false means the reply marked
        // an error with a leading "*".
        boolean result;
        dirlist_rmt remote = null;

        // Without a loaded zone list the controls are disabled, and an unreachable server skips
        // the query.
        if (!success) {
            if (serverUnavailable) {
                overrideError = true;
                error = "Server unavailable.";
                report("Server unavailable.  Right click to retry...5)", true);
            }

            setMode(5);
        }

        if (!overrideError) {
            getLocalPath();

            // -----------------------------------------------
            // First, get info from the server regarding this workgroup.
            // -----------------------------------------------
            ConnectInfo ci = new ConnectInfo();

            if (openConnection(ci, "zone_status()")) {
                remote = new dirlist_rmt("", ci.dataInput, ci.dataOutput,
                                         user);

                // -----------------------------------------------
                // Authorize user.
                // -----------------------------------------------
                if (!remote.sendRequest("AUTH", "", "", false)) {
                    // Failed authentication recurses with overrideError set, showing the stored
                    // message without another query.
                    ci.close();
                    error = remote.statusMessage;
                    updateZoneStatus(true);
                    return false;
                }

                sessionCode = computeDigest(password, remote.authResponse);

                if (serverBuild > baseBuild) {

                    remote.sessionToken = sessionToken;

                    remote.userId = authFrame.username.trim();

                    if (!remote.sendRequest("AUTH1", "", "", false)) {
                        ci.close();
                        error = remote.statusMessage;
                        updateZoneStatus(true);
                        return false;
                    }
                }

                remote.userId = sessionCode;

                // -----------------------------------------------
                // Send request to get zone status
                // -----------------------------------------------
                remote.sendRequest("STAT", getSite(), getZone(), false);
                ci.close();
                error = remote.statusMessage;
            }
        }

        // A leading "*" is a failure; with no zone list loaded the star is removed and the text
        // shown with a retry hint.
        if (error.startsWith("*")) {
            result = false;

            if (!success) {
                if (serverUnavailable) {
                    error = "Server unavailable.";
                }
                else if (error.length() > 1) {
                    error = error.substring(1);
                }

                log(error);
                setStateText(error);
                report("Right click to retry...7", true);
                setMode(5);
            }
        }
        else {
            // Any other non-empty message, e.g. who holds the zone, is shown in the state label.
            if (!(error.equals(""))) {
                log(error);
                setStateText(error);
            }

            result = true;
        }

        if (remote != null) {

            // Save this info so that more warnings can be supplied.
            stateCode = remote.check_state;
            lastUser = remote.checkedBy;
        }

        return result;
    }


}
