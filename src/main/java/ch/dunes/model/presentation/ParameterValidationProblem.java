/*
 * Holds one parameter validation failure, with no setters: a short and a long description, the
 * parameter's name, and the name of the qualifier involved. Each constructor argument, null
 * included, is stored as given and returned unchanged by the matching getter.
 */
package ch.dunes.model.presentation;

public class ParameterValidationProblem {
        private String simpleDescription;
        private String complexDescription;
        private String parameterName;
        private String quialifierName;

        public ParameterValidationProblem(String aSimpleDescription, String aComplexDescription, String aParameterName, String aQuialifierName) {
            simpleDescription = aSimpleDescription;
            complexDescription = aComplexDescription;
            parameterName = aParameterName;
            quialifierName = aQuialifierName;
        }

        /**
         * Returns a complex description of the problem.
         */
        public String getComplexDescription() {
            return complexDescription;
        }

        /**
         * Returns a simple description of the problem.
         */
        public String getSimpleDescription() {
            return simpleDescription;
        }

        /**
         * Returns the name of the affected parameter.
         */
        public String getParameterName() {
            return parameterName;
        }

        /**
         * Returns the name of the qualifier affected by this error.
         */
        public String getQualifierName() {
            return quialifierName;
        }


    }
