"""Certificate Manager (json1.1): ListCertificates."""
from awsstub import listing

SERVICE = "acm"
PROTOCOL = "json1.1"
TARGET_PREFIX = "CertificateManager"


def list_certificates(req):
    statuses = req.get("CertificateStatuses") or []
    rows, nxt = listing(req, "certificates", "NextToken", "MaxItems", where=lambda c: not statuses or c.get("Status") in statuses,
                        times=("NotAfter", "NotBefore", "CreatedAt"))
    return {"CertificateSummaryList": rows, "NextToken": nxt}


OPERATIONS = {"ListCertificates": list_certificates}
