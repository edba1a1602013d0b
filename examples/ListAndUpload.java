/*
 * Example: connects to a command center, prints its servers and applications and, given an
 * archive, uploads it as a new application version.
 *
 * java -cp client/target/client-1.0-SNAPSHOT.jar:shaded/target/shaded-1.0-SNAPSHOT.jar \
 *   examples/ListAndUpload.java URL USER PASSWORD [ARCHIVE]
 */
import com.talnolio.liverebel.api.ApplicationInfo;
import com.talnolio.liverebel.api.CommandCenter;
import com.talnolio.liverebel.api.ServerInfo;
import com.talnolio.liverebel.api.UploadInfo;
import com.talnolio.liverebel.api.impl.CommandCenterImpl;

import java.io.File;

public class ListAndUpload {

  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.err.println("Usage: ListAndUpload URL USER PASSWORD [ARCHIVE]");
      System.exit(2);
    }
    CommandCenter center = new CommandCenterImpl(args[0], args[1], args[2], false);

    for (ServerInfo server : center.getServers().values()) {
      System.out.println(server + " agent " + server.getAgentVersion() + (server.isConnected() ? " connected" : ""));
    }
    for (ApplicationInfo application : center.getApplications().values()) {
      System.out.println(application.getId() + " versions " + application.getVersions());
    }
    if (args.length > 3) {
      UploadInfo result = center.uploadVersion(new File(args[3])).execute();
      System.out.println("Uploaded " + result);
    }
  }
}
