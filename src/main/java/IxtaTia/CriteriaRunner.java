/*
 * Runs SQL statements of the Criteria kind: it accepts only statements isSupported approves, wraps
 * each in a ParamSource and hands it to a new CriteriaProcessor.
 */
package IxtaTia;

import java.util.List;

final class CriteriaRunner extends StatementRunner {
    public CriteriaRunner(RunnerContext context, List<Exception> errors) {
        super(RunnerKind.Criteria, context, errors);
    }

    @Override
    protected boolean accepts(SqlStatement statement) {
        return this.isSupported(statement);
    }

    @Override
    protected void run(SqlStatement statement) {
        ParamSource source = new ParamSource(statement);

        try {
            (new CriteriaProcessor()).process(source);
        } catch (Exception e) {
            // Failures are collected in the shared errors list rather than thrown, so run returns
            // normally and the caller reads problems from that list.
            this.errors.add(e);
        }

    }
}
