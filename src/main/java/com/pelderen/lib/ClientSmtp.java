/*
 * Sends one email over an implicitly encrypted SMTP connection by writing each command in a fixed
 * order and reading the full reply after it. The last line of each reply goes to checkReply, which
 * throws on an unexpected first digit. The message is multipart/mixed, with an optional plain-text
 * part and one base64 part per Attachment. Account supplies the login, the addresses and the
 * server. The socket is closed whether sendMail fails with an IOException or finishes.
 */
package com.pelderen.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ClientSmtp {
  
  /**
   * Name and content type go into the part headers as written; the stream supplies the bytes to
   * encode.
   */
  public static class Attachment {
    String mName;
    String mContentType;
    InputStream mIs;
    
    public Attachment(String name, String contentType, InputStream is) {
      mName = name;
      mContentType = contentType;
      mIs = is;
    }
    
  }
  
  /**
   * mUser and mPassword go out base64-encoded after AUTH LOGIN; mSender fills MAIL FROM, and mFrom
   * fills both EHLO and the from header.
   */
  public static class Account {
    String mUser;
    String mPassword;
    
    String mSender, mFrom;
    
    String mServer;
    
    int mServerPort;
    
    public Account(String user, String password, String sender, String from, String server, int serverPort) {
      mUser = user;
      mPassword = password;
      mSender = sender;
      mFrom = from;
      mServer = server;
      mServerPort = serverPort;
    }
  }
  
  
  public static void sendMail(Account account, String to, String subject, String body, List<Attachment> attachmentList) throws IOException {
    Socket s = null;
    String eom = "\r\n.\r\n";
    // Every part opens with two dashes plus this value; the last boundary line also ends with two
    // dashes.
    String boundary = "gc0p4Rz0M2Yt08jU534c0p";

    try {
      //implicit TLS (SMTPS): the login goes encrypted, to a server whose certificate names it
      SSLSocket ss = (SSLSocket) SSLSocketFactory.getDefault().createSocket(account.mServer, account.mServerPort);
      SSLParameters params = ss.getSSLParameters();
      params.setEndpointIdentificationAlgorithm("HTTPS");
      ss.setSSLParameters(params);
      s = ss;
      BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));

      String r;

      //Read server greeting (lines with '-' at index 3 are continued)
      do {
        // A reply of several lines repeats its code with a dash after it, as in "250-SIZE" before
        // "250 HELP", so only the last line reaches checkReply.
        r = br.readLine();
      } while ((r.length() >= 4) && (r.getBytes()[3] == '-'));
      checkReply(r, '2');


      //send EHLO
      String ehlo = "EHLO " + account.mFrom + "\r\n";
      s.getOutputStream().write(ehlo.getBytes());

      //read reply
      do {
        r = br.readLine();
      } while ((r.length() >= 4) && (r.getBytes()[3] == '-'));
      checkReply(r, '2');

      //send login
      String authLogin = "AUTH LOGIN" + "\r\n";
      s.getOutputStream().write(authLogin.getBytes());

      //read reply
      do {
        r = br.readLine();
      } while ((r.length() >= 4) && (r.getBytes()[3] == '-'));
      // AUTH LOGIN expects 334 before the user name and again before the password, then 235 once
      // both are accepted.
      checkReply(r, '3');

      //send user name
      String userName = Base64.getEncoder().encodeToString(account.mUser.getBytes());
      userName += "\r\n";
      s.getOutputStream().write(userName.getBytes());

      //read reply
      do {
        r = br.readLine();
      } while ((r.length() >= 4) && (r.getBytes()[3] == '-'));
      checkReply(r, '3');


      //send password
      String password = Base64.getEncoder().encodeToString(account.mPassword.getBytes());
      password += "\r\n";
      s.getOutputStream().write(password.getBytes());

      //read reply
      do {
        r = br.readLine();
      } while ((r.length() >= 4) && (r.getBytes()[3] == '-'));
      checkReply(r, '2');

      //send FROM
      String from = "MAIL FROM:<" + account.mSender + ">" + "\r\n";
      s.getOutputStream().write(from.getBytes());

      //read reply
      do {
        r = br.readLine();
      } while ((r.length() >= 4) && (r.getBytes()[3] == '-'));
      checkReply(r, '2');


      //send to
      String rcptTo = "RCPT TO:<" + to + ">" + "\r\n";
      s.getOutputStream().write(rcptTo.getBytes());

      //read reply
      do {
        r = br.readLine();
      } while ((r.length() >= 4) && (r.getBytes()[3] == '-'));
      checkReply(r, '2');


      //send data
      String dataTxt = "DATA\r\n";
      s.getOutputStream().write(dataTxt.getBytes());

      //read reply
      do {
        r = br.readLine();
      } while ((r.length() >= 4) && (r.getBytes()[3] == '-'));
      // After the 354 answer to DATA, everything written counts as message content until the end
      // marker.
      checkReply(r, '3');

      //send headers
      String fromTxt = "from:<" + account.mFrom + ">\r\n";

      fromTxt += "MIME-Version: 1.0" + "\r\n";

      fromTxt += "subject:" + subject + "\r\n";
      fromTxt += "Content-Type: multipart/mixed;boundary=" + boundary + "\r\n";
      // The empty line ends the header block.
      fromTxt += "\r\n";

      s.getOutputStream().write(fromTxt.getBytes());

      //send body
      if (body != null) {
        //send boundary
        String boundaryTxt = "--" + boundary + "\r\n";
        s.getOutputStream().write(boundaryTxt.getBytes());

        //send body
        String bodyTxt = "Content-Type: text/plain; charset=UTF-8; format=flowed"+"\r\n";
        s.getOutputStream().write(bodyTxt.getBytes());
        bodyTxt = "Content-Disposition: inline"+"\r\n";
        s.getOutputStream().write(bodyTxt.getBytes());
        bodyTxt = "\r\n";
        s.getOutputStream().write(bodyTxt.getBytes());

        // A body line starting with a dot gets a second dot, so ".x" goes out as "..x" and cannot
        // be taken for the end marker.
        s.getOutputStream().write(body.replaceAll("(?m)^\\.", "..").getBytes());


        s.getOutputStream().write("\r\n".getBytes());
      }

      if (attachmentList != null) {

        for (Attachment attachment : attachmentList) {
          // Send boundary
          String boundaryTxt = "--" + boundary + "\r\n";
          s.getOutputStream().write(boundaryTxt.getBytes());

          //Send attachment
          String attachTxt = "Content-Type: " + attachment.mContentType + "; name=" + attachment.mName + "\r\n";
          s.getOutputStream().write(attachTxt.getBytes());
          attachTxt = "Content-Transfer-Encoding: base64"+"\r\n";
          s.getOutputStream().write(attachTxt.getBytes());
          attachTxt = "Content-Disposition: attachment; filename=" + attachment.mName + ";"+"\r\n";
          s.getOutputStream().write(attachTxt.getBytes());
          attachTxt = "\r\n";
          s.getOutputStream().write(attachTxt.getBytes());

          // The MIME encoder breaks its output into lines of at most 76 characters joined by CRLF.
          String encoded = Base64.getMimeEncoder().encodeToString(Converter.getByteArrayFromStream(attachment.mIs));
          encoded += "\r\n";
          s.getOutputStream().write(encoded.getBytes());
        }
      }

      //send boundary
      String boundaryTxt = "--" + boundary + "--\r\n";
      s.getOutputStream().write(boundaryTxt.getBytes());

      // CRLF, a lone dot and CRLF end the message data.
      s.getOutputStream().write(eom.getBytes());

      String q = "QUIT\r\n";
      s.getOutputStream().write(q.getBytes());

      // Replies come back in command order, so the first one read here answers the end-of-data
      // marker written before QUIT.
      do {
        r = br.readLine();
      } while ((r.length() >= 4) && (r.getBytes()[3] == '-'));
      checkReply(r, '2');

    } catch (IOException e) {
      // The socket is closed before the rethrow, so a failed step does not leave the connection
      // open.
      if (s != null) {
        s.close();
      }

      throw e;
    }

    if (s != null) {
      s.close();
    }
  }

  //the reply's first digit: 2 done, 3 go on; any other refuses the command
  private static void checkReply(String reply, char expected) throws IOException {
    // Only the first character counts, so "354 go ahead" passes with '3', while "535 auth failed"
    // fails against '2' or '3'.
    if (reply.charAt(0) != expected) {
      throw new IOException("SMTP server: " + reply);
    }
  }
}
