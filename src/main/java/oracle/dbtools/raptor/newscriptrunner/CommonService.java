package oracle.dbtools.raptor.newscriptrunner;

/**
 * A CommonService is a mechanism that allows third party jars to provide or
 * override standard implementations for some common code.
 */
public interface CommonService
{

  /**
   * Get the implementation class for the service.
   * @return 
   *   The implementation class for the service.
   */
  Class<? extends CommonService> getServiceClass();

}
