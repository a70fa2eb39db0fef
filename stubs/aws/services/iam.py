"""IAM (query 2010-05-08, global): ListRoles, ListUsers."""
from awsstub import listing

SERVICE = "iam"
PROTOCOL = "query"
XMLNS = "https://iam.amazonaws.com/doc/2010-05-08/"


def list_roles(req):
    prefix = req.get("PathPrefix", "/")
    rows, nxt = listing(req, "roles", "Marker", "MaxItems", default=100, where=lambda r: r.get("Path", "/").startswith(prefix), times=("CreateDate",))
    return {"Roles": rows, "IsTruncated": nxt is not None, "Marker": nxt}


def list_users(req):
    prefix = req.get("PathPrefix", "/")
    rows, nxt = listing(req, "users", "Marker", "MaxItems", default=100, where=lambda u: u.get("Path", "/").startswith(prefix),
                        times=("CreateDate", "PasswordLastUsed"))
    return {"Users": rows, "IsTruncated": nxt is not None, "Marker": nxt}


OPERATIONS = {"ListRoles": list_roles, "ListUsers": list_users}
