# Starts Debian's SMTP server aiosmtpd (package python3-aiosmtpd) on 127.0.0.1 for the S19Mail example:
# implicit TLS (SMTPS) with the given certificate and key, AUTH LOGIN for one user (others are refused with
# aiosmtpd's own 535 reply), every mail accepted is kept in a Maildir, and the dialogue is printed.
# Usage: /usr/bin/python3 stubs/smtp/smtpserver.py PORT USER PASSWORD MAILDIR CERT KEY
import logging, ssl, sys, threading
from aiosmtpd.controller import Controller
from aiosmtpd.handlers import Mailbox
from aiosmtpd.smtp import AuthResult

port, user, password, maildir, cert, key = sys.argv[1:7]
tls = ssl.create_default_context(ssl.Purpose.CLIENT_AUTH)
tls.load_cert_chain(cert, key)

def authenticate(server, session, envelope, mechanism, auth_data):
    return AuthResult(success=(auth_data.login, auth_data.password) == (user.encode(), password.encode()), handled=False)

logging.basicConfig(level=logging.INFO, format="%(message)s")
logging.getLogger("mail.log").setLevel(logging.DEBUG)
logging.getLogger("mail.log").addFilter(lambda r: r.msg in ("%r << %r", "%r >> %r", "%r sender: %s", "%r recip: %s"))
# the whole connection is TLS: aiosmtpd 1.4 counts only STARTTLS as such, so AUTH is not held back for it
controller = Controller(Mailbox(maildir), hostname="127.0.0.1", port=int(port), authenticator=authenticate,
                        auth_required=True, auth_require_tls=False, ssl_context=tls)
controller.start()
print("SMTPS server on 127.0.0.1:%s, mail kept in %s" % (port, maildir), flush=True)
threading.Event().wait()
