/*
 * Starts one Apache MINA SSHD server for the whole class on a free local port with password login.
 * Its shell runs an interactive /bin/sh with prompt "$ " and standard error merged, and its exec
 * runs commands through a process shell. Every test opens its own session through connect. Tests
 * drive ShellChannel, which sends a command and waits for the prompt while sending a reply
 * whenever a trigger text shows, and CommandProcess, which runs one command and hands its lines to
 * a ProcessListener. Both are also checked after the server closes every session in the middle of
 * a command.
 */
package IxtaTia;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** ShellChannel and CommandProcess against an in-process SSH server whose shell and exec run /bin/sh. */
@Timeout(60)
class SshTest {
   static SshServer server;

   @BeforeAll
   static void startServer() throws Exception {
      server = SshServer.setUpDefaultServer();
      server.setHost("127.0.0.1");
      // Port 0 lets the OS choose a free port, and connect reads it back with getPort once the
      // server has started.
      server.setPort(0);
      server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
      // Only user tester with password secret is accepted.
      server.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
      // "2>&1" sends the shell's error output into the same stream as its normal output, and -i
      // makes sh print the PS1 prompt.
      server.setShellFactory(new ProcessShellFactory("PS1='$ ' exec /bin/sh -i 2>&1", "sh"));
      server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
      server.start();
   }

   @AfterAll
   static void stopServer() throws Exception {
      server.stop(true);
   }

   static SessionHandler connect() {
      SessionHandler session = new SessionHandler();
      session.connect("127.0.0.1", server.getPort(), "tester", "secret");
      return session;
   }

   @Test
   void shellRunsCommandsToThePromptAndAnswersTriggers() {
      ShellChannel shell = new ShellChannel("shell");
      shell.setPromptBytes("$ ".getBytes());
      shell.open(connect());
      shell.setCommand("echo one\n");
      shell.waitForResponse();
      // The output holds everything the command printed, up to and including the prompt that ended
      // the wait.
      assertEquals("one\n$ ", shell.getOutput());

      // The prompt flag of the last command must not end this one before its output came.
      shell.setOutput("");
      // When "Continue? " appears, the channel sends "yes", and "got yes" in the output shows that
      // read received it.
      shell.setTriggerA("Continue? ".getBytes());
      shell.setReplyA("yes".getBytes());
      shell.setCommand("sleep 0.3; printf 'Continue? '; read a; echo \"got $a\"\n");
      shell.waitForResponse();
      assertEquals("Continue? got yes\r\n$ ", shell.getOutput());

      shell.setOutput("");
      // With the byte prompt cleared, the wait ends on the text prompt "[>#] $", which the new ">
      // " prompt at the end of the output meets.
      shell.setPromptBytes(ChannelState.EMPTY);
      shell.setPromptText("[>#] $");
      shell.setCommand("PS1='> '; echo two\n");
      shell.waitForResponse();
      assertEquals("two\n> ", shell.getOutput());
   }

   @Test
   void shellWaitEndsWithItsOwnFailureAndWithNoCommand() {
      ShellChannel shell = new ShellChannel("shell");
      shell.setPromptBytes("$ ".getBytes());
      shell.open(connect());
      // An interrupted wait fails; the commands after it must not fail with it.
      shell.setCommand("sleep 0.3\n");
      // The thread is interrupted before the wait, so the wait throws. Thread.interrupted then
      // shows the flag was still set and clears it, so the next wait runs normally.
      Thread.currentThread().interrupt();
      assertThrows(ErrorException.class, shell::waitForResponse);
      assertTrue(Thread.interrupted());
      shell.setCommand("echo one\n");
      shell.waitForResponse();

      shell.setCommand("");
      // The wait spins without pumping, so only a wait in another thread can time it out.
      assertTimeoutPreemptively(Duration.ofSeconds(5), shell::waitForResponse);
   }

   @Test
   void shellWaitFailsWhenTheServerDrops() throws Exception {
      ShellChannel shell = new ShellChannel("shell");
      shell.setPromptBytes("$ ".getBytes());
      shell.open(connect());
      shell.setCommand("sleep 30\n");
      // Closing every server session while sleep runs ends the connection under the waiting
      // channel.
      server.getActiveSessions().forEach(session -> session.close(true));
      assertThrows(ErrorException.class, shell::waitForResponse);
   }

   /**
    * Collects the lines of each stream in its own list, adds error callbacks to err as "code
    * message", and ignores the raw byte callbacks.
    */
   static class Lines implements ProcessListener {
      final List<String> out = new ArrayList<>();
      final List<String> err = new ArrayList<>();

      public void outputLine(int code, String line) {
         out.add(line);
      }

      public void errorLine(int code, String line) {
         err.add(line);
      }

      public void error(int code, String message) {
         err.add(code + " " + message);
      }

      public void output(byte[] data) {
      }

      public void errorOutput(byte[] data) {
      }
   }

   @Test
   void execHandsLinesToTheListenerAndExits() throws Exception {
      Lines lines = new Lines();
      CommandProcess process = new CommandProcess(lines, connect());
      // cat ends only because the process gets end of input at once.
      process.start("cat; echo out1; echo err1 >&2; printf 'out2'");
      // getProperty reads process state by name, case-insensitively ("commandhasexited" below).
      // Reading CloseStdIn closes the command's input, and by the time it returns all lines have
      // arrived and the command has exited.
      assertEquals("false", process.getProperty("CommandHasExited"));
      process.getProperty("CloseStdIn");
      assertEquals(List.of("out1", "out2"), lines.out);
      assertEquals(List.of("err1"), lines.err);
      assertEquals("true", process.getProperty("commandhasexited"));
   }

   @Test
   void execFailsWith1001WhenTheServerDrops() throws Exception {
      CommandProcess process = new CommandProcess(new Lines(), connect());
      process.start("sleep 30");
      server.getActiveSessions().forEach(session -> session.close(true));
      // After the drop, CloseStdIn fails with EngineException code 1001, and the process is still
      // not reported as exited.
      EngineException e = assertThrows(EngineException.class, () -> process.getProperty("CloseStdIn"));
      assertEquals(1001, e.getCode());
      assertEquals("false", process.getProperty("CommandHasExited"));
   }
}
