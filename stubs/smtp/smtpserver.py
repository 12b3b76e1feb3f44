# Starts Debian's SMTP server aiosmtpd (package python3-aiosmtpd) on 127.0.0.1 for the S19Mail example:
# AUTH LOGIN without TLS for one user (others are refused with aiosmtpd's own 535 reply), every mail
# accepted is kept in a Maildir, and the dialogue is printed.
# Usage: /usr/bin/python3 stubs/smtp/smtpserver.py PORT USER PASSWORD MAILDIR
import logging, sys, threading
from aiosmtpd.controller import Controller
from aiosmtpd.handlers import Mailbox
from aiosmtpd.smtp import AuthResult

port, user, password, maildir = sys.argv[1:5]

def authenticate(server, session, envelope, mechanism, auth_data):
    return AuthResult(success=(auth_data.login, auth_data.password) == (user.encode(), password.encode()), handled=False)

logging.basicConfig(level=logging.INFO, format="%(message)s")
logging.getLogger("mail.log").setLevel(logging.DEBUG)
logging.getLogger("mail.log").addFilter(lambda r: r.msg in ("%r << %r", "%r >> %r", "%r sender: %s", "%r recip: %s"))
controller = Controller(Mailbox(maildir), hostname="127.0.0.1", port=int(port), authenticator=authenticate,
                        auth_required=True, auth_require_tls=False)
controller.start()
print("SMTP server on 127.0.0.1:%s, mail kept in %s" % (port, maildir), flush=True)
threading.Event().wait()
