package oracle.sysman.eml.sec.util;

// Marker shared by the security tools; none of them reads a constant from it.
public interface SecConstants
{
}
