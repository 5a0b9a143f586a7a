/*
 * Shows one form whose Login command opens a read-only datagram connection on a background thread,
 * and whose cancel command closes it again. The status text serves as the connection state:
 * connect sets it to "Connected" and swaps Login for the cancel command, and disconnect reverses
 * both. Failures in either step appear as an error alert rather than being thrown.
 */
package a;

import javax.microedition.io.Connector;
import javax.microedition.io.DatagramConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener, Runnable {
    public Display display;
    public Command loginCommand, disconnectCommand, aboutCommand, exitCommand, turnCommand;
    public StringItem statusItem;
    public Form form;
    public DatagramConnection connection;
    /**
     * Builds every command and the form once; the form starts with Login, About, Turn and Exit,
     * and connect adds the cancel-type command labelled Exit later.
     */
    public Main() {
        display = Display.getDisplay( this );
        loginCommand = new Command( "Login", Command.OK, 0 );
        disconnectCommand = new Command( "Exit", Command.CANCEL, 1 );
        aboutCommand = new Command( "About", Command.SCREEN, 2 );
        exitCommand = new Command( "Exit", Command.EXIT, 4 );
        turnCommand = new Command( "Turn", Command.OK, 3 );
        form = new Form( "Connector" );
        statusItem = new StringItem( "Status:", "Disabled" );
        form.append( statusItem );
        form.addCommand( loginCommand );
        form.addCommand( aboutCommand );
        form.addCommand( turnCommand );
        form.addCommand( exitCommand );
        form.setCommandListener( this );
        display.setCurrent( form );
    }

    public void startApp(){}

    /**
     * Called from run on a new thread, so the blocking Connector.open stays off the thread that
     * delivers commands.
     */
    public synchronized void connect() {
        try {
            // A second Login pressed while the first open runs waits here, then finds the form
            // connected and opens nothing more.
            if( "Connected".equals( statusItem.getText() ) )
                return;
            // READ mode lets the connection receive datagrams but not send them; if open throws,
            // the steps below are skipped and the Login command and status stay as they were.
            connection = (DatagramConnection) Connector.open( "datagram://127.0.0.1:10000", Connector.READ );
            form.removeCommand( loginCommand );
            form.addCommand( disconnectCommand );
            display.setCurrent( form );
            statusItem.setText( "Connected" );
        } catch( Exception e ){
            error( e );
        }
    }
    /**
     * Runs directly on the command thread; if close throws, the commands and status still show
     * connected and the error alert appears.
     */
    public void disconnect() {
        try {
            connection.close();
            form.addCommand( loginCommand );
            form.removeCommand( disconnectCommand );
            statusItem.setText( "Disabled" );
        } catch ( Exception e ) {
            error( e );
        }
    }
    public void error( Exception e ) {
        Alert alert = new Alert( "Error", "Error"+e, null, AlertType.ERROR );
        display.setCurrent( alert );
    }
    public void about() {
        Alert alert = new Alert( "About", "Author: Sample Studio \n WEB: app.example \n E-mail: dev@mail.example \n If you like the program, you can always help us !\n*************\n R000000000000 \n E000000000000 \n Z000000000000 \n B000000000000 \n*************", null, AlertType.INFO );
        display.setCurrent( alert );
    }
    public void destroyApp( boolean unconditional ) {}
    public void pauseApp() {}

    public void run() {connect();}

    public void commandAction( Command command, Displayable displayable ) {
        if( command == loginCommand )
            new Thread( this ).start();
        if( command == turnCommand )
            display.setCurrent( null );
        if( command == disconnectCommand )
            disconnect();
        if ( command == aboutCommand )
            about();
        if ( command == exitCommand ) {
            // The platform does not call destroyApp when the MIDlet ends itself, so it is called
            // here before notifyDestroyed.
            destroyApp( false );
            notifyDestroyed();
        }
    }

}
