"""IAM Identity Center portal (rest-json, unsigned; the SDK's SSO profiles call it): GetRoleCredentials."""
import time

from awsstub import AwsError, account

SERVICE = "sso"
PROTOCOL = "rest-json"
UNSIGNED = True
ROUTES = [("GET", r"/federation/credentials", "GetRoleCredentials")]


def get_role_credentials(req):
    sso = account().get("sso", {})
    if req.headers.get("x-amz-sso_bearer_token") != sso.get("accessToken"):
        raise AwsError("UnauthorizedException", "Session token not found or invalid", 401)
    key_id = sso.get("roles", {}).get("%s/%s" % (req.get("account_id"), req.get("role_name")))
    if key_id is None:
        raise AwsError("ForbiddenException", "No access", 403)
    key = account()["keys"][key_id]
    return {"roleCredentials": {"accessKeyId": key_id, "secretAccessKey": key.get("secret"), "sessionToken": "stand-in-sso-session",
                                "expiration": int((time.time() + 3600) * 1000)}}


OPERATIONS = {"GetRoleCredentials": get_role_credentials}
