/*
 * Signed-in account; innerAccount is the sender of every outgoing message and a path segment of
 * the group QR lookup.
 */
package common.app.lg4e.entity;

public class Account {
    public String innerAccount;
}
