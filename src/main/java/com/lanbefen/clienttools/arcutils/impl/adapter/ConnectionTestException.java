/*
 * Describes a failed connection test and builds its message only when getMessage is called, from
 * the innermost cause, an optional status code, and an optional namespace and profile name. The
 * constructors just record these values. getMessage walks the cause chain to its end and picks a
 * wording by the type found there: an SSL trust failure, an unreachable or unknown host, a
 * connection-test error, another storage-adapter error, or anything else. Each branch decides for
 * itself whether the status code, namespace and profile appear.
 */
package com.lanbefen.clienttools.arcutils.impl.adapter;

import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class ConnectionTestException extends StorageAdapterLiteralException
{

    /**
     * Set to false only by the constructor that takes a caller's message; while true, the
     * connection-test branch of getMessage adds namespace and profile wording after the superclass
     * message.
     */
    private boolean stockMessage = true;

    /**
     * Optional; when null, the SSL branch leaves the namespace out, and the connection-test and
     * fallback branches write "to the namespace" instead.
     */
    private String namespace = null;

    /**
     * Optional; when null, the " using profile" suffix is left out of every branch that would use
     * it.
     */
    private String profileName = null;


    public ConnectionTestException()
    {
        // Passes a null status code, so the stock "Could not connect" text is used with no code
        // prefix.
        this(null);
    }


    public ConnectionTestException(final Integer statusCode)
    {
        super("Could not connect", statusCode);

    }


    public ConnectionTestException(final String namespace,
        final String profileName)
    {
        // No superclass constructor is named, so the superclass is set up by its no-argument
        // constructor and its message is whatever that leaves.
        this.namespace = namespace;
        this.profileName = profileName;
    }


    public ConnectionTestException(final String message, final Integer statusCode)
    {
        super(message, statusCode);
        stockMessage = false;
    }


    public ConnectionTestException(final Throwable cause, final Integer statusCode,
        final String namespace, final String profileName)
    {
        super(cause, statusCode);
        this.namespace = namespace;
        this.profileName = profileName;
    }


    public ConnectionTestException(final Integer statusCode, final String namespace,
        final String profileName)
    {
        // Goes through the status-code constructor so the stock "Could not connect" message is in
        // place before the names are recorded.
        this(statusCode);
        this.namespace = namespace;
        this.profileName = profileName;

    }


    @Override
    public String getMessage()
    {
        // Walk down to the innermost cause
        Throwable rootCause = this;
        // Stops at the exception with no cause; if this exception has no cause, rootCause stays
        // this object and the connection-test branch below is used.
        while (rootCause.getCause() != null)
        {
            rootCause = rootCause.getCause();
        }

        String errorMsg;
        if (rootCause instanceof SSLException)
        {
            // Example: namespace "ns1" and profile "p1" give "SSL certificate is not trusted for
            // namespace ns1 using profile p1."
            StringBuilder errorMsgBuilder = new StringBuilder(
                "SSL certificate is not trusted");

            if (namespace != null)
            {
                errorMsgBuilder.append(" for namespace ").append(namespace);
            }

            if (profileName != null)
            {
                errorMsgBuilder.append(" using profile ").append(profileName);
            }

            errorMsgBuilder.append('.');

            errorMsg = errorMsgBuilder.toString();
        }
        else if (rootCause instanceof ConnectException
            || rootCause instanceof UnknownHostException)
        {
            // Host unreachable or unresolved; the namespace and status code are not mentioned and
            // no period is added, e.g. "Could not connect to the server using profile p1".
            errorMsg = "Could not connect to the server";
            if (profileName != null)
            {
                errorMsg += " using profile " + profileName;
            }
        }
        else if (rootCause instanceof ConnectionTestException)
        {
            // Uses this instance's code, namespace and profile even when the root is a different
            // connection-test exception. Example: status 503, namespace "ns1", no profile and the
            // stock message give "503 - Could not connect to namespace ns1." if the superclass
            // returns the message it was given.
            StringBuilder errorMsgBuilder = new StringBuilder();
            if (getStatusCode() != null)
            {
                errorMsgBuilder.append(getStatusCode()).append(" - ");
            }
            errorMsgBuilder.append(super.getMessage());
            if (stockMessage)
            {
                if (namespace != null)
                {
                    errorMsgBuilder.append(" to namespace ").append(namespace);
                }
                else
                {
                    errorMsgBuilder.append(" to the namespace");
                }

                if (profileName != null)
                {
                    errorMsgBuilder.append(" using profile ").append(profileName);
                }
            }

            errorMsgBuilder.append('.');

            errorMsg = errorMsgBuilder.toString();
        }
        else if (rootCause instanceof StorageAdapterLiteralException)
        {
            // Must come after the connection-test check, because ConnectionTestException is itself
            // a StorageAdapterLiteralException and would otherwise be handled here; the root's own
            // message follows two spaces.
            errorMsg = "Could not connect to the server.  ";
            errorMsg += rootCause.getMessage();
        }
        else
        {
            // Any other root, such as an IOException, always says "Could not connect" and ignores
            // the superclass message; status 401 with no names gives "401 - Could not connect to
            // the namespace."
            StringBuilder errorMsgBuilder = new StringBuilder();
            if (getStatusCode() != null)
            {
                errorMsgBuilder.append(getStatusCode()).append(" - ");
            }
            errorMsgBuilder.append("Could not connect");

            if (namespace != null)
            {
                errorMsgBuilder.append(" to namespace ").append(namespace);
            }
            else
            {
                errorMsgBuilder.append(" to the namespace");
            }

            if (profileName != null)
            {
                errorMsgBuilder.append(" using profile ").append(profileName);
            }

            errorMsgBuilder.append('.');

            errorMsg = errorMsgBuilder.toString();
        }
        return errorMsg;
    }

}
