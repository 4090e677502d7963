package ch.dunes.model.users;

import ch.dunes.util.InternalUserToken;
import ch.dunes.util.UserToken;

/**
 * The user of the server's own internal connections (InternalUserToken): it has no directory
 * entry and has administrator rights.
 */
public class VSOInternalUser extends VSOUser
{
    private static final long serialVersionUID = 1L;

    private final UserToken m_token = new InternalUserToken();

    public VSOInternalUser ()
    {
        super();
    }

    @Override
    public String getDisplayName()
    {
        return m_token.getUserName();
    }

    @Override
    public char[] getPassword()
    {
        return m_token.getPassword();
    }

    @Override
    public UserToken getInputUserToken ()
    {
        return m_token;
    }

    @Override
    public boolean hasAdminRights()
    {
        return true;
    }
}
