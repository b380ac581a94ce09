/*
 * Checks the facts that JsxFactExtractor draws from TSX and RuleFactScanner from Kotlin and Java
 * by turning each TestFact into one line and comparing whole ordered lists. The expected strings
 * pin the order of facts and the exact wording of each detail, separators and hints included. A
 * change to either extractor's order or text therefore breaks these tests.
 */
package app.scan

import com.c0x12c.client.request.TestFact
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FactsTest {
    /**
     * Joins kind, line, statement and detail so one string comparison covers all four; lines are
     * 1-based lines of the trimmed source.
     */
    private fun List<TestFact>.lines() = map { "${it.kind} ${it.line} ${it.statement} | ${it.detail}" }

    @Test
    fun `JsxFactExtractor collects rules, guards, fields, test ids, texts and imports`() {
        val source = """
            import { z } from "zod";

            const schema = z.object({
              email: z.string().email("Enter a valid email"),
              password: z.string().min(8, { message: "At least 8 characters" }),
            });

            export const Route = createFileRoute('/account')({
              beforeLoad: ({ context }) => { if (!context.user) throw redirect({ to: '/login' }) },
            });

            export function Login() {
              return (
                <form>
                  <label htmlFor="email">Email address</label>
                  <input id="email" name="email" type="email" required />
                  <input placeholder="Password" type="password" minLength={8} />
                  <input type="hidden" name="token" />
                  <button data-testid="submit-btn">Sign in</button>
                </form>
              );
            }
        """.trimIndent()
        val (facts, imports) = JsxFactExtractor.collectFacts("Login.tsx", TreeParser.parse("tsx", source))
        assertEquals(
            listOf(
                "rule 4 Enter a valid email | email: email",
                "rule 4 email | string · email",
                "rule 5 At least 8 characters | password: min 8",
                "rule 5 password | string · min 8",
                "guard 9 Redirects to /login before the page loads | beforeLoad: ({ context }) => { if (!context.user) throw redirect({ to: '/login' }) }",
                "text 15 Email address | label",
                "field 16 Email address | email · name email · required · try \"person@example.com\"",
                "text 17 Password | input placeholder",
                "field 17 Password | password · minLength 8 · try \"Secret-123\"",
                "text 19 Sign in | button",
                "testid 19 submit-btn | button \"Sign in\"",
            ),
            facts.lines(),
        )
        // Only module names are kept, not the imported symbols.
        assertEquals(listOf("zod"), imports)
    }

    @Test
    fun `a field is named by its linked label, a nested label, then its attributes`() {
        val source = """
            const Form = () => (
              <form>
                <input id="city" aria-label="Town" />
                <label htmlFor="city">Straße 🏙</label>
                <Checkbox><label>Remember me</label></Checkbox>
                <TextField label="Phone" placeholder="555" maxLength={4} />
                <input type="number" min="18" name="age" aria-label="Age" />
                <select name="country" pattern="[A-Z]+"></select>
              </form>
            );
        """.trimIndent()
        val (facts, _) = JsxFactExtractor.collectFacts("Form.tsx", TreeParser.parse("tsx", source))
        assertEquals(
            listOf(
                "field 3 Straße 🏙 | text · try \"Sample text\"",
                "field 5 Remember me | checkbox",
                "field 6 Phone | text · maxLength 4 · try \"Samp\"",
                "field 7 Age | number · name age · min 18 · try \"18\"",
                "field 8 country | select · pattern [A-Z]+",
            ),
            facts.filter { it.kind == "field" }.lines(),
        )
    }

    @Test
    fun `RuleFactScanner collects validation, security, preconditions and client-error throws`() {
        val kotlin = """
            class SignUp(@field:NotBlank(message = "Name is required") val name: String, @Email val email: String)

            class Clients {
                @PreAuthorize("hasRole('ADMIN')")
                fun delete() {}

                fun register(age: Int) {
                    require(age >= 18) { "Must be an adult" }
                    throw ResponseStatusException(HttpStatus.NOT_FOUND, "No such client")
                }

                fun plain(): Int {
                    return 1
                }
            }
        """.trimIndent()
        // Facts follow source order, and the plain function with no annotation, require or throw
        // gives none. The bare @Email uses the parameter name as its statement, and the 404 comes
        // from HttpStatus.NOT_FOUND.
        assertEquals(
            listOf(
                "rule 1 Name is required | name: @NotBlank(message = \"Name is required\")",
                "rule 1 email | email: @Email",
                "guard 4 Needs PreAuthorize hasRole('ADMIN') | delete",
                "rule 8 Must be an adult | age >= 18",
                "rule 9 No such client | answers 404 · ResponseStatusException",
            ),
            RuleFactScanner.collectFacts("SignUp.kt", TreeParser.parse("kotlin", kotlin)).lines(),
        )
        val java = """
            class Account {
                @NotNull private String name;

                void load(String id) {
                    throw new IllegalArgumentException("Bad id");
                }
            }
        """.trimIndent()
        // As in Kotlin, a bare annotation on a Java field uses the field name as its statement,
        // and a thrown IllegalArgumentException with a message counts as a rule.
        assertEquals(
            listOf("rule 2 name | name: @NotNull", "rule 5 Bad id | IllegalArgumentException"),
            RuleFactScanner.collectFacts("Account.java", TreeParser.parse("java", java)).lines(),
        )
    }

    @Test
    fun `a throw is a rule only with a client-error status or exception and a message`() {
        val source = """
            fun a() { throw IllegalStateException("Broken") }
            fun b() { throw ResponseStatusException(HttpStatus.valueOf(409), "Taken") }
            fun c() { throw NotFoundException("Gone") }
            fun d() { throw ApiError(HttpStatus.BAD_REQUEST) }
        """.trimIndent()
        // IllegalStateException gives no fact even with a message, and ApiError gives none without
        // one. HttpStatus.valueOf(409) is read as status 409, and NotFoundException counts without
        // any status argument.
        assertEquals(
            listOf("rule 2 Taken | answers 409 · ResponseStatusException", "rule 3 Gone | NotFoundException"),
            RuleFactScanner.collectFacts("Throws.kt", TreeParser.parse("kotlin", source)).lines(),
        )
    }
}
