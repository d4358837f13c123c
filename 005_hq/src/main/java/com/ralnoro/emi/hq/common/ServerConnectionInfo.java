/*
 * Validates and stores a server's host, port and credentials, plus a second user and password pair
 * that defaults to the first. A missing password is replaced by a placeholder, which marks the
 * object invalid until setPassword supplies a real one. Equality compares all six fields, while
 * the string and hash forms mask both passwords.
 */
package com.ralnoro.emi.hq.common;

/**
 * A helper class to encapsulate SAS server connection information.
 */
public class ServerConnectionInfo
{
    protected String host;
    protected String port;
    protected String user;
    protected String pwd;

    protected String hqUser;
    protected String hqPwd;
    protected boolean isValid = true;

    public ServerConnectionInfo( String host, String port, String user, String pwd )
    {
        this(host,port,user,pwd,null,null);
    }
    
    /**
     * Only null is rejected for host and user, so empty text still passes. The port may hold
     * several whitespace-separated numbers, such as "8080 8443", and each is checked with parseInt
     * while the trimmed whole string is stored. The host is lowercased and trimmed so that the
     * same host written differently compares equal.
     */
    public ServerConnectionInfo( String host, String port, String user, String pwd, String hqUser, String hqPwd )
    {
        if ( host == null )
        {
            throw new IllegalArgumentException("Host name ["+host+"] cannot be empty");
        }
        if ( port == null )
        {
            throw new IllegalArgumentException("Port ["+port+"] cannot be empty");
        }
        port = port.trim();
        String[] ports = port.split("\\s+");
        for ( String p : ports )
        {
            try
            {
                Integer.parseInt(p.trim());
            }
            catch ( NumberFormatException nfe )
            {
                throw new IllegalArgumentException("Port ["+p+"] must be a number" );
            }
        }
        if ( user == null )
        {
            throw new IllegalArgumentException("User name ["+user+"] cannot be empty");
        }
        if ( pwd == null )
        {
            pwd = "UNKNOWN_PWD";
            isValid = false;
        }
        // These defaults run after the password placeholder is set, so a missing hqPwd also
        // becomes the placeholder, which setPassword later replaces.
        if ( hqUser == null )
        {
            hqUser = user;
        }
        if ( hqPwd == null )
        {
            hqPwd = pwd;
        }
        
        this.host   = host.toLowerCase().trim();
        this.port   = port;
        this.user   = user.trim();
        this.pwd    = pwd;
        this.hqUser = hqUser;
        this.hqPwd  = hqPwd;
    }
    
    public String getHost()
    {
        return host;
    }
    
    public String getPort()
    {
        return port;
    }
    
    public String getUser()
    {
        return user;
    }
    
    public String getPassword()
    {
        return pwd;
    }
    
    public String getHQUser()
    {
        return hqUser;
    }
    
    public String getHQPassword()
    {
        return hqPwd;
    }

    
    public void setPassword( String pwd )
    {
        // A null password is ignored. hqPwd follows only when it holds the placeholder of a
        // missing password.
        if ( pwd != null )
        {
            if ( "UNKNOWN_PWD".equals(this.hqPwd) )
            {
                this.hqPwd = pwd;
            }
            this.pwd = pwd;
            this.isValid = true;
        }
    }
    
    
    public boolean isValid()
    {
        return isValid;
    }
    
    @Override
    public boolean equals(Object o)
    {
        if ( o instanceof ServerConnectionInfo )
        {
            ServerConnectionInfo other = (ServerConnectionInfo)o;
            return ( this.host.equals(other.host) && 
                     this.port.equals(other.port) && 
                     this.user.equals(other.user) &&
                     this.pwd.equals(other.pwd) &&
                     this.hqUser.equals(other.hqUser) &&
                     this.hqPwd.equals(other.hqPwd) );
        }
        else
        {
            return false;
        }
    }
    
    @Override
    public int hashCode()
    {
        // The hash comes from toString, which masks both passwords, so objects that differ only in
        // password share a hash while equals still tells them apart.
        return this.toString().hashCode();
    }
    
    @Override
    public String toString()
    {
        return new StringBuilder()
          .append("ServerConnectionInfo[")
          .append(host).append(",")
          .append(port).append(",")
          .append(user).append(",")
          .append("******").append(",")
          .append(hqUser).append(",")
          .append("******").append("]").toString();
    }
}
