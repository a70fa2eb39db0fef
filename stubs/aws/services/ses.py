"""SES v2 (rest-json, signs as ses): ListEmailIdentities."""
from awsstub import listing

SERVICE = "ses"
PROTOCOL = "rest-json"
ROUTES = [("GET", r"/v2/email/identities", "ListEmailIdentities")]


def list_email_identities(req):
    rows, nxt = listing(req, "emailIdentities", "NextToken", "PageSize", default=100)
    return {"EmailIdentities": rows, "NextToken": nxt}


OPERATIONS = {"ListEmailIdentities": list_email_identities}
